/*
 * Singleton ObjectStore of User objects with lookups by UUID or by its string form, plus an
 * in-memory cache mapping a User to a remembered UUID with a time stamp. remember fills the cache,
 * needsRefresh reports whether an entry is missing or older than 600000 ms, and getCachedId
 * returns the id while the entry is younger than 899985 ms, dropping it otherwise.
 */
package com.obvevio.android.keymanagement.server;

import android.content.Context;

import com.obvevio.android.utils.securestorage.ObjectStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UserStore extends ObjectStore<User> {

    private Map<User, CacheEntry> cache = new HashMap<>();

    private static UserStore instance;
    private static final String TAG = "UserStore";

    private UserStore(Context context) {
        super(context);
    }

    public synchronized static UserStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserStore(context);
        }
        return instance;
    }

    private static boolean matchesIdString(String id, User user) {
        // UUID.toString gives lowercase hex, so the id string must match that form exactly.
        return user.getId().toString().equals(id);
    }

    private static boolean matchesId(UUID id, User user) {
        return user.getId().equals(id);
    }

    public User findByIdString(String id) {
        return find((user) -> matchesIdString(id, user));
    }

    public User findById(UUID id) {
        return find((user) -> matchesId(id, user));
    }

    @Override
    protected String getDirectoryName() {
        return "/everykey/users/";
    }

    public void remember(User user, UUID id) {
        // Because User equality is by id, remembering any User with the same id replaces the entry
        // and restarts its clock.
        cache.put(user, new CacheEntry(id));
    }

    public boolean needsRefresh(User user) {
        if (cache.containsKey(user)) {
            CacheEntry entry = cache.get(user);
            return entry.isExpired();
        }
        return true;
    }

    public UUID getCachedId(User user) {
        CacheEntry entry = cache.get(user);
        // Trace: remembered at 0 ms, a call at 700000 ms still returns the id while needsRefresh
        // is already true; at 900000 ms it returns null and removes the entry.
        if (entry != null && entry.isFresh()) {
            return entry.id;
        } else {
            cache.remove(user);
        }
        return null;
    }

    private static final class CacheEntry {
        final UUID id;
        private final long timestamp;
        CacheEntry(UUID id) {

            this.id = id;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isFresh() {
            return System.currentTimeMillis() - this.timestamp < 899985L;
        }

        boolean isExpired() {
            return System.currentTimeMillis() - this.timestamp > 600000L;
        }
    }
}
