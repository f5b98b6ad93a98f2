/*
 * A CardReadResult plus one parsed parameter, either an IcsParam or an EmvAidParam.
 */
package app.model.emv;

public class ParamMessage<T> extends CardReadResult {
    private T param;

    public ParamMessage() {

    }

    public void setParam(T param) {
        this.param = param;
    }

}
