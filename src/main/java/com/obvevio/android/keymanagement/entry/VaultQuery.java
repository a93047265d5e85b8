/*
 * Builds a list of vault predicates through chained filter methods, each of which returns this.
 * matchesAll checks the filters in the order they were added and stops at the first one that
 * fails, so a query with no filters matches every vault. Each filter keeps the argument it was
 * given when it was added.
 */
package com.obvevio.android.keymanagement.entry;

import com.obvevio.android.keymanagement.apps.AppOrigin;
import com.obvevio.android.keymanagement.vault.apps.web.WebOrigin;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class VaultQuery {

    private List<EntryFilter> filters;

    public VaultQuery() {
        filters = new ArrayList<>();
    }

    /**
     * Any non-zero access level for the user counts as a match, whatever bits it has; only 0
     * excludes the vault.
     */
    private static boolean matchesUser(User user, Vault vault) {
        int accessLevel = vault.getAccessLevel(user.getId());
        return accessLevel != 0;
    }

    /**
     * True when any usage has a WebOrigin descriptor whose original URL equals name, ignoring
     * case. Other descriptor types are skipped, and a vault with no usages never matches.
     */
    private static boolean matchesCredentialName(String name, Vault entry) {
        List<Usage> usages = entry.getItems();
        for (Usage obj : usages) {
            Descriptor desc = obj.getDescriptor();
            if (desc instanceof WebOrigin) {
                WebOrigin origin = (WebOrigin) desc;
                if (origin.getOriginalUrl().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchesLabels(List list, Vault vault) {
        return vault.matchesSearch(list);
    }

    /**
     * Same scan as matchesCredentialName, but it compares the package name of AppOrigin
     * descriptors instead of web URLs.
     */
    private static boolean matchesDescription(String desc, Vault e) {
        List<Usage> usages = e.getItems();
        for (Usage obj : usages) {
            Descriptor d = obj.getDescriptor();
            if (d instanceof AppOrigin) {
                AppOrigin app = (AppOrigin) d;
                if (app.getPackageName().equalsIgnoreCase(desc)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean matchesLabelList(List list, Vault vault) {
        return vault.matchesSearch(list);
    }

    public VaultQuery filterByDescription(String desc) {
        filters.add((f) -> matchesDescription(desc, f));
        return this;
    }

    public VaultQuery filterByName(String name) {
        filters.add((f) -> matchesCredentialName(name, f));
        return this;
    }

    public VaultQuery filterByLabels(List<String> terms) {
        filters.add((f) -> matchesLabelList(terms, f));
        return this;
    }

    /**
     * The whole text becomes a single search term; it is not split into words.
     */
    public VaultQuery searchText(String text) {
        List<String> terms = new ArrayList<>();
        Logger.debug("VaultQuery", "search: " + text);
        terms.add(text);
        filters.add((f) -> matchesLabels(terms, f));
        return this;
    }

    /**
     * Example: with filters A, B and C, if A passes and B fails, C is never evaluated and false is
     * returned.
     */
    public boolean matchesAll(Vault v) {
        for (EntryFilter f : filters) {
            if (!f.matches(v)) {
                // Logs the first usage's secondary label on a miss, when the vault has one.
                if (!v.getItems().isEmpty()) {
                    Logger.debug("VaultQuery", v.getItems().get(0).getDescriptor().getSecondaryLabel().getText());
                }
                return false;
            }
        }
        return true;
    }

    public VaultQuery filterByUser(User owner) {
        filters.add((f) -> matchesUser(owner, f));
        return this;
    }

    public interface EntryFilter {
        boolean matches(Vault e);
    }
}
