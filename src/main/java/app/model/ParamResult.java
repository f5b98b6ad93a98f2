/*
 * Payload of the setParamByClient reply, holding the joined formatted TLVs as content.
 */
package app.model;

public class ParamResult {

    private String content;

    public ParamResult() {

    }

    public void setContent(String content) {
        this.content = content;
    }
}
