package com.dalvirel.android.sdk.model;

/**
 * Model of an ad fill request.
 */
public class FillRequest {
    public String id;
    public boolean filled;
    public String content;
}
