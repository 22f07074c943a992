package com.cyrotro.picplaypost.utils.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing results as they are passed through the Rx subjects of BillingViewModel.
 */
public class Result {

    /**
     * One billing answer: the event that produced it, the billing response code (0 is OK) and the
     * purchases or product details it carries.
     */
    public static class Message {
        private String event;
        private int code;
        private List<?> items;

        public Message setEvent(String event) {
            this.event = event;
            return this;
        }

        public Message setCode(int code) {
            this.code = code;
            return this;
        }

        public Message setItems(List<?> items) {
            this.items = items;
            return this;
        }

        /**
         * The code given to setCode.
         */
        public int getResponseCode() {
            return code;
        }

        /**
         * The items that are of the given class, in order. A message without items returns null,
         * so a null purchase list stays null for the callers that leave their cache alone then.
         */
        public <T> List<T> getItems(Class<T> type) {
            if (items == null) return null;
            List<T> list = new ArrayList<>();
            for (Object item : items) {
                if (type.isInstance(item)) list.add(type.cast(item));
            }
            return list;
        }
    }
}
