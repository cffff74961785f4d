/*
 * Immutable holder for one response's status code, status message, normal and error bodies, and
 * content type, where the status code decides which body is returned as content.
 */
package com.wellerix.keytrustee;

class URLResponse implements Connector.Response {
    private int    responseCode;
    private String responseMessage;
    private String out;
    private String err;
    private String contentType;

    public URLResponse(int responseCode, String responseMessage, String out, String err, String contentType) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.out = out;
        this.err = err;
        this.contentType = contentType;
    }

    @Override
    public int getStatusCode() {
        return this.responseCode;
    }

    @Override
    public String getStatusText() {
        StringBuilder sb = new StringBuilder();
        // Joins code and message with one space, e.g. 404 and "Not Found" give "404 Not Found".
        sb.append(getStatusCode());
        sb.append(' ');
        sb.append(this.responseMessage);
        return sb.toString();
    }

    @Override
    public String getContent() {
        // Codes below 400 return the normal body and all others the error body, e.g. 399 gives
        // out, 400 gives err.
        return (this.responseCode < 400) ? this.out : this.err;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }
}
