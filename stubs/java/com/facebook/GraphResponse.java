/* Stand-in for Facebook's GraphResponse (sign-in service, not rebuilt): the body a Graph request answered. */
package com.facebook;

public class GraphResponse {
    private final String body;

    GraphResponse(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + body + "}";
    }
}
