/*
 * The JSON wrapper for replies to the POS; Gson writes the action name and the payload object as
 * its two fields.
 */
package app.model;

public class Envelope<T> {

    /**
     * Action types
     */
    private String action;

    /**
     * Params
     */
    private T payload;

    public Envelope() {

    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }
}
