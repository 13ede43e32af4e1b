/*
 * Keeps one shared ProfileManager that holds the account's profile list, fetched from the profiles
 * API, and the id and name of the chosen profile. fetch fills the list from the server's answer
 * and reports through the two callbacks it is given. select only records the choice and checks
 * nothing against the list, so selectedId can name a profile that is not in it.
 */
package profile;

import java.util.ArrayList;

import callback.RequestCallback;
import http.Response;
import json.JsonParser;

import org.talvolio.android.beans.ProfileInfo;
import org.talvolio.android.bs.BSUser;

/**
 * The account's profiles (api/profiles) and the one selected.
 */
public class ProfileManager {

    public static ProfileManager instance;

    public final ArrayList<ProfileInfo.Profile> profiles = new ArrayList<>();
    public String selectedId = "";
    public String selectedName = "";

    public static synchronized ProfileManager getInstance() {
        if (instance == null)
            instance = new ProfileManager();
        return instance;
    }

    public ArrayList<ProfileInfo.Profile> getProfiles() {
        return profiles;
    }

    public void select(String id, String name) {
        selectedId = id;
        selectedName = name;
    }

    /**
     * Replaces the profiles with the server's; then runs onDone, or onFail when the request or the
     * answer fails (the old list stays). Both run on the main looper.
     */
    public void fetch(final Runnable onDone, final Runnable onFail) {
        BSUser.get(BSUser.getUrl(BSUser.ApiType.PROFILES), new RequestCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // Parsing comes before clear, so a body that throws while parsing leaves the
                    // current list untouched.
                    ProfileInfo info = JsonParser.parseObject(response.body, ProfileInfo.class);
                    profiles.clear();
                    if (info.profiles != null)
                        profiles.addAll(info.profiles);
                    onDone.run();
                } catch (Exception e) {
                    onFail.run();
                }
            }

            @Override
            public void onError(Response<String> response) {
                onFail.run();
            }

            @Override
            public void onCacheSuccess(Response<String> response) {
                // A cached answer goes through exactly the same path as a fresh one, so it too
                // replaces the list and runs onDone.
                onSuccess(response);
            }
        });
    }
}
