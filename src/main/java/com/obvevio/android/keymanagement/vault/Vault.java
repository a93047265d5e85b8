/*
 * Holds one vault's decrypted credential data, its id, a symmetric object key and a map of
 * collaborators by user id. The nested VaultBuilder gathers and checks these parts and builds the
 * vault; for a new vault it can create a random id and a 16-byte key. A built vault answers
 * permission queries per user, text searches over its items and label lists for display. encrypt()
 * packs its data, key and users into a VaultObject under a given content key. Equality and hashing
 * use the vault id alone.
 */
package com.obvevio.android.keymanagement.vault;

import com.obvevio.android.activities.util.DeviceReceiverUtil;
import com.obvevio.android.keymanagement.entry.AccessLevel;
import com.obvevio.android.keymanagement.entry.Descriptor;
import com.obvevio.android.keymanagement.entry.Label;
import com.obvevio.android.keymanagement.vault.model.AliasUsage;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;
import com.obvevio.android.keymanagement.vault.model.VaultObject;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.json.JsonMapper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Vault {
    private static final String TAG = "Vault";

    private Credential data;
    private UUID vaultId;
    private byte[] objectKey;
    private Map<UUID, Collaborator> sharedUsers;
    private String displayName;


    /**
     * Sets displayName from the usage item with the highest priority; with an empty usage list
     * displayName stays null.
     */
    private Vault(Credential data, UUID vaultId,
                  byte[] objectKey, Map<UUID, Collaborator> sharedUsers) {

        this.data = data;
        this.vaultId = vaultId;
        this.objectKey = objectKey;
        this.sharedUsers = sharedUsers;
        int priority = Integer.MIN_VALUE;

        for(Usage item : this.data.getUsageList()) {
            // The strict comparison keeps the first item on a tie, so priorities 3, 5, 5 choose
            // the second item.
            if(item.getPriority() > priority) {

                Label itemLabel;
                switch (item.getType()) {
                    case "credAndroid":
                    case "credWeb":
                        itemLabel = item.getDescriptor().getPrimaryLabel();
                        break;
                    default:
                        // Other types take the first label from getPrimaryCredentials(); when
                        // several items share the top priority, which label comes first depends on
                        // HashSet order.
                        itemLabel = getPrimaryCredentials().get(0);
                        break;
                }

                displayName = itemLabel.getText();
                priority = item.getPriority();
            }
        }
    }

    /**
     * Users missing from the map get level 0, the same level getActiveUsers treats as inactive.
     */
    public int getAccessLevel(UUID id) {
        if(!sharedUsers.containsKey(id)) {
            return 0;
        }else {
            return sharedUsers.get(id).getPermission();
        }
    }

    /**
     * Returns null when serialization fails or the builder rejects its parts, so callers must
     * check for null.
     */
    public VaultObject encrypt(byte[] cek)  {

        JSONObject data;
        try {
            data = JsonMapper.toJson(this.data);
        }catch (JSONException e) {
            Logger.errorWithThrowable(TAG, "Failed to serialize vault object.", e);
            return null;
        }

        VaultObject.Builder builder = new VaultObject.Builder();
        // The collaborator map's values are copied into a new list before they are handed to the
        // builder.
        builder.setJson(data)
                .setCek(cek)
                .setObjectKey(objectKey)
                .setUsers(new ArrayList<>(sharedUsers.values()))
                .setVaultId(vaultId);

        if(builder.isValid()) {
            return builder.build();
        }else {
            Logger.error(TAG, "Vault object is invalid.");
            return null;
        }


    }

    /**
     * Returns the first item whose type string matches exactly, or null when none does.
     */
    public Usage getItem(String type) {
        for(Usage item : getData().getUsageList()) {
            if(item.getType().equals(type)) {
                return item;
            }
        }
        return null;
    }

    public UUID getVaultId() {
        return vaultId;
    }

    /**
     * Returns true as soon as any search value matches any item. A value matches, ignoring case,
     * when after removing non-letters it appears inside a URL item's domain name or inside an
     * item's secondary label. For example, "my-bank" becomes "mybank" and matches the label "My
     * Bank 1", which is reduced to "MyBank".
     */
    public boolean matchesSearch(List<String> searchValues) {
        for(String val : searchValues) {

            // Keeping only ASCII letters also keeps regex metacharacters out of the pattern built
            // next.
            val = val.replaceAll("[^a-zA-Z]", "");
            Logger.debug(TAG, "search: " + val);

            Pattern searchPattern = Pattern.compile("(?i)(.*)" + val + "(.*)", Pattern.CASE_INSENSITIVE);
            for(Usage vaultItem : data.getUsageList()) {

                if(vaultItem instanceof UrlCredential) {
                    UrlCredential credential = (UrlCredential)vaultItem;
                    try {
                        com.google.common.net.InternetDomainName idnUrl = com.google.common.net.InternetDomainName.from(credential.getUrl());
                        Logger.debug(TAG, idnUrl.toString());
                        // topPrivateDomain gives the registrable domain, so mail.example.co.uk
                        // yields example.co.uk, and only the part before the first dot, example,
                        // is matched.
                        String toMatch = idnUrl.topPrivateDomain().toString().split("\\.")[0];
                        Logger.debug(TAG, toMatch);
                        if(searchPattern.matcher(toMatch).matches()) {
                            return true;
                        }
                    } catch (Exception e) {
                        Logger.debug(TAG, "NOT A VALID IDN: " + credential.getUrl());
                        e.printStackTrace();
                    }
                }

                Descriptor descriptor = vaultItem.getDescriptor();
                // The label is stripped the same way as the search value, so spaces and digits do
                // not block a match.
                if(searchPattern.matcher(descriptor.getSecondaryLabel().getText().replaceAll("[^a-zA-Z]", "")).matches()) {
                    Logger.debug(TAG, "match: " + descriptor.getSecondaryLabel().getText());
                    return true;
                }else {
                    Logger.debug(TAG, "no match for keyword: " + val);
                }
            }
        }

        return false;
    }

    public Credential getData() {
        return data;
    }

    /**
     * Same lookup as getAccessLevel, with the level wrapped in an AccessLevel.
     */
    public AccessLevel getAccessResult(UUID userId) {
        if(!sharedUsers.containsKey(userId)) {
            return new AccessLevel(0);
        }else {
            return new AccessLevel(sharedUsers.get(userId).getPermission());
        }
    }

    /**
     * Collaborators with permission 0 are left out even though the map still holds them.
     */
    public List<Collaborator> getActiveUsers() {
        List<Collaborator> users = new ArrayList<>(sharedUsers.values());
        List<Collaborator> result = new ArrayList<>();

        for(Collaborator user : users) {
            if(user.getPermission() != 0) {
                result.add(user);
            }
        }

        return result;
    }

    /**
     * The owner is the active collaborator with permission Integer.MAX_VALUE; the first one in map
     * iteration order is returned, or null if there is none.
     */
    public String getOwnerId() {
        for(Collaborator collaborator : getActiveUsers()) {
            if(collaborator.getPermission() == Integer.MAX_VALUE) {
                return collaborator.getUserId().toString();
            }
        }

        return null;
    }

    public List<Usage> getItems() {
        return data.getUsageList();
    }

    /**
     * Consistent with hashCode, since both use vaultId only, so two vaults with the same id but
     * different data are equal.
     */
    public boolean equals(Object o) {
        if(!(o instanceof Vault)) {
            return false;
        }

        Vault e = (Vault)o;

        return Objects.equals(e.vaultId, vaultId);
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Secondary labels of the items that are not aliases, in list order.
     */
    public List<Label> getCredentials() {
        List<Usage> itemList = data.getUsageList();
        List<Label> displays = new ArrayList<>();
        for(Usage item : itemList) {
            if(!(item instanceof AliasUsage)) {
                displays.add(item.getDescriptor().getSecondaryLabel());
            }
        }

        return displays;
    }

    /**
     * The labels come back in HashSet order, and equal labels are merged into one.
     */
    public List<Label> getPrimaryCredentials() {
        List<Usage> itemList = data.getUsageList();
        Set<Label> displays = new HashSet<>();

        // Only the labels of the highest priority are kept: a higher priority drops the labels
        // seen before it. Starts at the minimum so that negative priorities count too.
        int primaryPriority = Integer.MIN_VALUE;
        for(Usage item : itemList) {
            if(item.getPriority() > primaryPriority) {
                primaryPriority = item.getPriority();
                displays.clear();
            }

            if(item.getPriority() == primaryPriority) {
                displays.add(item.getDescriptor().getPrimaryLabel());
            }
        }

        return new ArrayList<>(displays);
    }

    @Override
    public int hashCode() {
        return this.vaultId.hashCode();
    }

    /**
     * Returns a copy of the key array; copyFrom in the builder takes the same array without
     * copying it.
     */
    public byte[] getObjectKey() {
        return Arrays.copyOf(objectKey, objectKey.length);
    }

    public String toString() {
        return vaultId.toString();
    }

    public static final class VaultBuilder {

        private Credential data;
        private String vaultId;
        private byte[] objectKey;
        /**
         * Length in bytes of a key from randomObjectKey, which is 128 bits.
         */
        private static int KEY_LENGTH = 16;
        private SecureRandom random;
        private Collaborator[] sharedUsers;
        private String error;

        public VaultBuilder() {
            data = null;
            random = new SecureRandom();
        }

        /**
         * Checks run in order and throw at the first problem, so the message names only that one.
         * vaultId must also pass DeviceReceiverUtil.isUuid, and each collaborator must pass its
         * own validate().
         */
        private void validate() {
            if (data == null) {
                throw new IllegalStateException("Decrypted data must be specified.");
            }

            if (vaultId == null) {
                throw new IllegalStateException("VaultId must be specified.");
            }

            if (objectKey == null) {
                throw new IllegalStateException("Object key must be specified");
            }

            if (sharedUsers == null) {
                throw new IllegalStateException("Shared users must be specified");
            }

            if(!DeviceReceiverUtil.isUuid(vaultId)) {
                throw new IllegalStateException("Not a valid UUIDv4 " + vaultId);
            }

            for(Collaborator collaborator : sharedUsers) {
                if(!collaborator.validate()) {
                    throw new IllegalStateException("User " + collaborator + " is not valid.");
                }
            }
        }

        public VaultBuilder setData(Credential data) {
            this.data = data;
            return this;
        }

        /**
         * The new builder shares the source vault's data object and key array; only the
         * collaborator array is new, and setters called afterwards replace any part.
         */
        public VaultBuilder copyFrom(Vault vault) {
            data = vault.data;
            vaultId = vault.vaultId.toString();
            objectKey = vault.objectKey;
            // The sized array is filled by toArray, which returns that same array because it is
            // large enough.
            sharedUsers = new Collaborator[vault.sharedUsers.values().size()];
            sharedUsers = vault.sharedUsers.values().toArray(sharedUsers);
            return this;
        }

        public VaultBuilder setVaultId(String vaultId) {
            this.vaultId = vaultId;
            return this;
        }

        public VaultBuilder setObjectKey(byte[] key) {
            this.objectKey = key;
            return this;
        }

        /**
         * Calling this with no arguments gives an empty array, which passes validation, unlike
         * never setting it.
         */
        public VaultBuilder setSharedUsers(Collaborator... collaborators) {
            this.sharedUsers = collaborators;
            return this;
        }

        /**
         * Throws IllegalStateException when a check fails, so call isValid first to get a message
         * without an exception.
         */
        public Vault build() {
            validate();

            Map<UUID, Collaborator> result = new HashMap<>();
            for(Collaborator collaborator : sharedUsers) {
                // Collaborators with the same user id collapse to the last one in the array.
                result.put(collaborator.getUserId(), collaborator);
            }

            return new Vault(data, UUID.fromString(vaultId), objectKey, result);
        }

        /**
         * A form of validate that does not throw; the first failure's message is kept for
         * getError.
         */
        public boolean isValid() {
            try {
                validate();
            }catch (IllegalStateException e) {
                error = e.getMessage();
                return false;
            }

            return true;
        }

        /**
         * Null until isValid has failed once, and a later successful isValid does not clear it.
         */
        public String getError() {
            return error;
        }

        public VaultBuilder randomVaultId() {
            // Replaces any id set before with a random version 4 UUID in string form.
            vaultId = UUID.randomUUID().toString();
            return this;
        }

        /**
         * Fills a new 16-byte array from this builder's SecureRandom, replacing any key set
         * before.
         */
        public VaultBuilder randomObjectKey() {
            objectKey = new byte[KEY_LENGTH];
            random.nextBytes(objectKey);
            return this;
        }

    }

}
