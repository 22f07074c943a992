package com.cyrotro.instagramsdk.model.self;

/**
 * The signed-in user, as the users/self endpoint returns it: {"data": {"id": .., "username": ..}}.
 */
public class SelfProfile {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String id;
        private String username;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }
    }
}
