package com.aldaza.tert.models.API;

/**
 * Reply after deleting one result: the server's status beside the message.
 */
public class DeleteResultAPIResponse extends APIResponse {

    /**
     * Null when the reply carries no status.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}
