package io.milerix.metadata.pipeline.interactive.response.dto;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The answer to a request, sent back to the server by request id; data is Base64.
 */
public class EventResponse {

    private String id;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The JSON form {"id": ..., "data": ...}, which is the body the server reads back.
     */
    @Override
    public String toString() {
        try {
            // Uses the org.codehaus Jackson mapper, which does not honour com.fasterxml
            // annotations, and builds a new mapper on every call.
            return new ObjectMapper().writeValueAsString(this);
        } catch (IOException e) {
            // Wraps the checked IOException so that toString keeps its signature; a failure
            // surfaces as a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
