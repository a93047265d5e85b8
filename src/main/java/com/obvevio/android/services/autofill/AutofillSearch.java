/*
 * Finds vault entries that an autofill request could fill for an app package and an optional web
 * domain, and picks which usage of an entry to offer. searchCredentials resolves the app's label,
 * then for each user adds together the results of three EntryStore queries: by entry name against
 * the web domain, by description against the package name, and by labels against keywords from
 * buildSearchTerms. getAppLabel is also used by the credential update service to name app usages.
 */
package com.obvevio.android.services.autofill;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.entry.VaultQuery;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.AppUsage;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;
import com.obvevio.android.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AutofillSearch {

    private static final String TAG = "AutofillSearch";

    /**
     * Returns the first AppUsage in item order. If there is none, it returns the last
     * UrlCredential seen, and null when neither kind is present. Other usage types are ignored.
     */
    static Usage pickAppUsageFirst(Vault entry) {
        Usage fallback = null;

        for (Usage item : entry.getItems()) {
            if (item instanceof AppUsage) {
                return item;
            } else if (item instanceof UrlCredential) {
                fallback = item;
                continue;
            }

        }

        return fallback;
    }

    /**
     * Mirror of pickAppUsageFirst: it returns the first UrlCredential, or else the last AppUsage,
     * or else null.
     */
    static Usage pickUrlCredentialFirst(Vault entry) {
        Usage fallback = null;

        for (Usage item : entry.getItems()) {
            if (item instanceof UrlCredential) {
                return item;
            } else if (item instanceof AppUsage) {
                fallback = item;
                continue;
            }

        }

        return fallback;
    }

    /**
     * Returns the user-visible label of the given installed package.
     */
    static String getAppLabel(Context context, String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
        return context.getPackageManager().getApplicationLabel(info).toString();
    }

    /**
     * Terms come in this order: each whitespace-separated word of the label, then the whole label,
     * then the domain keyword, then the package segments that pass isSearchableTerm. For label
     * "Mail App" and package "com.example.mail" this gives [Mail, App, Mail App, example, mail].
     */
    private static List<String> buildSearchTerms(String packageName, String label, String webDomain) {
        String[] packageSegments = packageName.split("\\.");
        List<String> searchTerms = new ArrayList<>();
        String[] labelTerms = label.split("\\s");
        for(int i = 0; i < labelTerms.length; i++) {
            searchTerms.add(labelTerms[i]);
        }



        searchTerms.add(label);

        // Only a valid domain that lies under a known public suffix adds a term. For
        // "login.example.co.uk" the top private domain is "example.co.uk" and the suffix is
        // "co.uk", so removing the suffix and the dots leaves "example".
        if(webDomain != null && com.google.common.net.InternetDomainName.isValid(webDomain)
                && com.google.common.net.InternetDomainName.from(webDomain).isUnderPublicSuffix()) {
            com.google.common.net.InternetDomainName dom = com.google.common.net.InternetDomainName.from(webDomain);
            Logger.debug(TAG, "tld: " + dom.topPrivateDomain().toString());
            Logger.debug(TAG, "pubsuf: " + dom.publicSuffix().toString());
            searchTerms.add(dom.topPrivateDomain().toString().replace(dom.publicSuffix().toString(), "").replaceAll("\\.", ""));
        }

        for (String term : packageSegments) {
            if (isSearchableTerm(term)) {
                searchTerms.add(term);
            }
        }

        for(String s : searchTerms) {
            Logger.debug(TAG, s);
        }

        return searchTerms;
    }

    /**
     * Returns the given user's entries whose description matches the package name, as EntryStore
     * decides the match.
     */
    private static Set<Vault> searchByPackage(Context context, String packageName, User user) {
        VaultQuery query = new VaultQuery();
        query.filterByUser(user).filterByDescription( packageName);

        Set<Vault> results = EntryStore.getInstance(context).getEntriesMatching(query);

        Logger.debug(TAG, "search by package: results for " + packageName + ": " + results.size());

        return results;
    }

    /**
     * Returns the user's entries whose labels match the keyword list.
     */
    private static Set<Vault> searchByKeywords(Context context, List<String> keywords, User user) {
        VaultQuery query = new VaultQuery();
        query.filterByUser(user).filterByLabels(keywords);

        Set<Vault> results = EntryStore.getInstance(context).getEntriesMatching(query);

        Logger.debug(TAG, "search by keywords: " + results.size());

        return results;
    }

    /**
     * Returns the user's entries whose name matches the web domain.
     */
    private static Set<Vault> searchByWebDomain(Context context, String webDomain, User user) {
        VaultQuery query = new VaultQuery();
        query.filterByUser(user).filterByName(webDomain);

        Set<Vault> results = EntryStore.getInstance(context).getEntriesMatching(query);

        Logger.debug(TAG, "search by web domain: results for " + webDomain + ": " + results.size());

        return results;
    }

    static Set<Vault> searchCredentials(Context context, List<User> users, String packageName, String webDomain) {
        // The results are collected in a HashSet, so an entry found by several queries or for
        // several users appears once, as judged by Vault equality.
        Set<Vault> creds = new HashSet<>();

        Context c = context.getApplicationContext();
        String niceName;
        try {
            niceName = getAppLabel(c, packageName);
        } catch (Exception e) {
            niceName = packageName;
        }

        for (User user : users) {
            // The domain query runs only for web requests, while the package and keyword queries
            // run for every user.
            if (webDomain != null) {
                creds.addAll(searchByWebDomain(c, webDomain, user));
            }

            creds.addAll(searchByPackage(c, packageName, user));
            creds.addAll(searchByKeywords(c, buildSearchTerms(packageName, niceName, webDomain), user));
        }

        Logger.debug(TAG, "creds found thru search: " + creds.size());
        return creds;
    }

    /**
     * Drops "com" and "android" in any case, and any segment with fewer than three ASCII letters
     * once other characters are removed. For example "v2" becomes "v" and is dropped, while "mail"
     * is kept.
     */
    private static boolean isSearchableTerm(String term) {
        return !"com".equalsIgnoreCase(term)
                && !"android".equalsIgnoreCase(term)
                && term.replaceAll("[^a-zA-Z]", "").length() >= 3;
    }
}
