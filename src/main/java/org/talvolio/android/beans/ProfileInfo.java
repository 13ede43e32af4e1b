/*
 * Parsed profiles response: a list of profiles, each with its server id (_id) and its name.
 */
package org.talvolio.android.beans;

import java.util.List;

/**
 * The account's profiles.
 */
public class ProfileInfo {
    public List<Profile> profiles;

    public ProfileInfo() {}

    public static class Profile {
        public String _id;
        public String name;

        public Profile() {}
    }
}
