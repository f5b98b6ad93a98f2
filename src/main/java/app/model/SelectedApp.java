/*
 * Reply payload for selectApp; an appName of NO_APP is treated as no selection.
 */
package app.model;

public class SelectedApp {

    String appName;

    public SelectedApp() {
    }

    public String getAppName() {
        return appName;
    }
}
