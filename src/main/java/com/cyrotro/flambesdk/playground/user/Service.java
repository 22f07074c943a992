/*
 * Value object that names a login provider and the user's id there, with one factory per provider
 * and an equality that ignores the profile URL.
 */
package com.cyrotro.flambesdk.playground.user;

import com.google.gson.annotations.Expose;

public class Service {
    @Expose private String serviceName;
    @Expose private String personID;
    @Expose private String personURL;

    /**
     * Nothing in this class sets personURL, so it stays null unless deserialization fills it in.
     */
    public Service(String name, String personID) {
        this.serviceName = name;
        this.personID = personID;
    }

    public static Service createFacebook(String id) { return new Service("Facebook", id); }
    /**
     * Names are compared case-sensitively by equals, so a Service named "facebook" would not equal
     * one made by createFacebook.
     */
    public static Service createTwitter(String id) { return new Service("twitter", id); }
    public static Service createAnonymous(String id) { return new Service("anonymous", id); }

    @Override
    public String toString() {
        return "Service{" +
                "service='" + serviceName + '\'' +
                ", personID='" + personID + '\'' +
                ", personURL='" + personURL + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        // Both fields are compared null-safely and two nulls count as equal; personURL is left
        // out, so services that differ only by URL are equal.
        if (personID != null ? !personID.equals(service.personID) : service.personID != null) return false;
        if (serviceName != null ? !serviceName.equals(service.serviceName) : service.serviceName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the two fields equals compares; a name hash h1 and id hash h2 give 31*h1+h2,
        // and a null field contributes 0.
        int result = serviceName != null ? serviceName.hashCode() : 0;
        result = 31 * result + (personID != null ? personID.hashCode() : 0);
        return result;
    }
}
