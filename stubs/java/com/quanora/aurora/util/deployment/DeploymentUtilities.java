// Stand-in for the maker's aurora utilities (not available here): the deployment status texts.
package com.quanora.aurora.util.deployment;

public class DeploymentUtilities {

    /** Deployment status, with the text stored on the deployment. */
    public enum CurrentStatus {
        LOGGING("Logging"),
        STOPPED("Stopped");

        public final String statusText;

        CurrentStatus(String statusText) {
            this.statusText = statusText;
        }
    }
}
