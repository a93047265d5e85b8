/*
 * Implements an Android autofill service that offers saved logins to other apps and web pages and
 * stores new ones they submit. A fill request walks the current screen's view tree and sorts text
 * fields into username-like and password-like fields, pairing them into targets. It then looks up
 * stored vaults for the owners of enabled keys and checks the app's signing-certificate hash
 * against each vault's recorded signature. A single match is offered directly under a header,
 * while several matches are put behind an authentication activity. A save request reads the typed
 * values back, using client-state ids for logins split over two screens, and creates a vault per
 * key owner. Per-request state lives in instance fields: the traversal sets them and the dataset
 * builders read them, so field classification must run before any dataset is built.
 */
package com.obvevio.android.services.autofill;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.app.assist.AssistStructure.WindowNode;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.ViewStructure.HtmlInfo;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.AppUsage;
import com.obvevio.android.keymanagement.vault.model.ApkSignature;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.BleScanner;
import com.obvevio.android.services.autofill.ui.AutofillAuthActivity;
import com.obvevio.android.utils.hash.CertificateHasher;
import com.obvevio.android.utils.hash.HashDatabase;
import com.obvevio.android.utils.hash.HashEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The service keeps per-request state in instance fields rather than passing it along, so the mode
 * fields below hold whatever the most recent traversal or save request left in them.
 */
@TargetApi(Build.VERSION_CODES.O)
public class EKAutofillService extends AutofillService {
    public static final String TAG = "EKAutofillService";
    /**
     * Assigned in onConnected and used by onSaveRequest to persist new vaults; it is null until
     * the service has connected.
     */
    private EntryStore entryStore;

    private Map<UUID, String> uuidLabels;
    private BleScanner bleScanner;
    /**
     * Recomputed at the start of every fill request from FLAG_MANUAL_REQUEST. On API P and later
     * it lets collectFillableNodes also take unclassified fields that are marked important for
     * autofill.
     */
    private boolean manualRequest;
    /**
     * Set to true by buildFrames when exactly one fillable field is found and to false when more
     * than one is found, and left unchanged when none is found. onSaveRequest also overwrites it
     * from client state. Every dataset builder uses it to choose between a one-field and a
     * two-field dataset.
     */
    private boolean multiLogin;
    /**
     * Overwritten by each field that collectFillableNodes classifies, so after a traversal it
     * describes the last classified field in tree order. With a single field, it tells whether
     * that field is the username or the password.
     */
    private boolean lastWasUsername;

    /**
     * Builds a plain, directly fillable dataset from the vault's username and password. In
     * multi-login mode only the field present on this screen gets a value, because buildFrames set
     * only one of the target's two ids. Otherwise both ids receive values.
     */
    private Dataset buildDataset(Vault vault, AutofillTarget frame) {
        String username = vault.getData().getUsername();
        String password = vault.getData().getPassword();
        RemoteViews usernamePresentation = new RemoteViews(getPackageName(), R.layout.exported_autofill_list_item);
        usernamePresentation.setTextViewText(R.id.autofill_user_name, username);
        RemoteViews passwordPresentation = new RemoteViews(getPackageName(), R.layout.exported_autofill_list_item);
        // The password entry's presentation also shows the username, so the suggestion list names
        // the account and never renders the password itself.
        passwordPresentation.setTextViewText(R.id.autofill_user_name, username);
        if (multiLogin) {
            if (lastWasUsername) {
                Dataset.Builder builder = new Dataset.Builder()
                        .setValue(frame.usernameFieldId, AutofillValue.forText(username), usernamePresentation);
                return builder.build();
            } else {
                Dataset.Builder builder = new Dataset.Builder()
                        .setValue(frame.passwordFieldId, AutofillValue.forText(password), passwordPresentation);
                return builder.build();
            }
        } else {
            Dataset.Builder builder =
                    new Dataset.Builder()
                            .setValue(frame.usernameFieldId, AutofillValue.forText(username), usernamePresentation)
                            .setValue(frame.passwordFieldId, AutofillValue.forText(password), passwordPresentation);
            return builder.build();
        }
    }

    /**
     * Same field layout as buildDataset, but with the header layout as presentation and an
     * authentication IntentSender attached. Picking this entry launches that sender before
     * anything is filled. onFillRequest passes the first vault in its map here and uses this only
     * when more than one vault matched.
     */
    private Dataset buildAuthDataset(Vault vault, AutofillTarget frame, IntentSender intent) {
        RemoteViews header = new RemoteViews(getPackageName(), R.layout.exported_autofill_header);
        if (multiLogin) {
            if (lastWasUsername) {
                Dataset.Builder builder = new Dataset.Builder()
                        .setValue(frame.usernameFieldId, AutofillValue.forText(vault.getData().getUsername()), header)
                        .setAuthentication(intent);
                return builder.build();
            } else {
                Dataset.Builder builder = new Dataset.Builder()
                        .setValue(frame.passwordFieldId, AutofillValue.forText(vault.getData().getPassword()), header)
                        .setAuthentication(intent);
                return builder.build();
            }
        } else {
            Dataset.Builder builder = new Dataset.Builder()
                    .setValue(frame.usernameFieldId, AutofillValue.forText(vault.getData().getUsername()), header)
                    .setValue(frame.passwordFieldId, AutofillValue.forText(vault.getData().getPassword()), header)
                    .setAuthentication(intent);
            return builder.build();
        }
    }


    /**
     * Used on devices before API P, which lack FillResponse.setHeader. The header is instead shown
     * as a selectable dataset that still carries the vault's values. hasWarning switches to the
     * warning variant of the header layout.
     */
    private Dataset buildHeaderDataset(Vault vault, AutofillTarget frame, boolean hasWarning) {
        RemoteViews header = new RemoteViews(getPackageName(),
                hasWarning ? R.layout.exported_autofill_header_warning : R.layout.exported_autofill_header);
        if (multiLogin) {
            if (lastWasUsername) {
                Dataset.Builder builder = new Dataset.Builder()
                        .setValue(frame.usernameFieldId, AutofillValue.forText(vault.getData().getUsername()), header);
                return builder.build();
            } else {
                Dataset.Builder builder = new Dataset.Builder()
                        .setValue(frame.passwordFieldId, AutofillValue.forText(vault.getData().getPassword()), header);
                return builder.build();
            }
        } else {
            Dataset.Builder builder = new Dataset.Builder()
                    .setValue(frame.usernameFieldId, AutofillValue.forText(vault.getData().getUsername()), header)
                    .setValue(frame.passwordFieldId, AutofillValue.forText(vault.getData().getPassword()), header);
            return builder.build();
        }
    }

    /**
     * Produces a dataset with blank text for the same one or two target fields. onFillRequest
     * hands it to the authentication activity as EXTRA_NULL_DATASET.
     */
    private Dataset buildEmptyDataset(AutofillTarget frame) {
        RemoteViews usernamePresentation = new RemoteViews(getPackageName(), R.layout.exported_autofill_list_item);
        usernamePresentation.setTextViewText(R.id.autofill_user_name, "");
        RemoteViews passwordPresentation = new RemoteViews(getPackageName(), R.layout.exported_autofill_list_item);
        passwordPresentation.setTextViewText(R.id.autofill_user_name, "");
        if (multiLogin) {
            if (lastWasUsername) {
                Dataset.Builder builder = new Dataset.Builder()
                        .setValue(frame.usernameFieldId, AutofillValue.forText(""), usernamePresentation);
                return builder.build();
            } else {
                Dataset.Builder builder = new Dataset.Builder()
                        .setValue(frame.passwordFieldId, AutofillValue.forText(""), passwordPresentation);
                return builder.build();
            }
        } else {
            Dataset.Builder builder =
                    new Dataset.Builder()
                            .setValue(frame.usernameFieldId, AutofillValue.forText(""), usernamePresentation)
                            .setValue(frame.passwordFieldId, AutofillValue.forText(""), passwordPresentation);
            return builder.build();
        }
    }

    /**
     * Builds a new vault from captured credentials during a save. A failed certificate hash leaves
     * hash null, and the AppUsage is then built without an ApkSignature. If the package has no
     * label, the package name itself is used as the label; for example, an unresolvable
     * "com.example.app" gets the label "com.example.app". It returns null when either the
     * credential builder or the vault builder reports an invalid state.
     */
    private Vault resolveCredential(String packageName, CapturedCredentials creds, User owner) {
        Vault.VaultBuilder vaultBuilder = new Vault.VaultBuilder();
        Credential.Builder baseBuilder = new Credential.Builder();
        AppUsage usage;

        String hash = null;
        try {
            hash = CertificateHasher.computeCertHash(this, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String label = AutofillSearch.getAppLabel(this, packageName);
            usage = hash != null ? new AppUsage(packageName, label, new ApkSignature(hash)) : new AppUsage(packageName, label);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, "unable to find pretty name for: " + packageName);
            usage = hash != null ? new AppUsage(packageName, packageName, new ApkSignature(hash)) : new AppUsage(packageName, packageName);
        }
        baseBuilder.setUsername(creds.username)
                .setPassword(creds.password)
                .setUsages(usage);
        if (!baseBuilder.isValid()) {
            Logger.debug(TAG, "invalid remote base cred: " + baseBuilder.getError());
            return null;
        }
        Credential base = baseBuilder.build();
        // The saving owner becomes the only shared user of the new vault, with a fresh random
        // vault id and object key.
        Collaborator me = new Collaborator(owner, Integer.MAX_VALUE);
        vaultBuilder.setData(base)
                .randomVaultId()
                .setSharedUsers(me)
                .randomObjectKey();
        if (vaultBuilder.isValid()) {
            return vaultBuilder.build();
        } else {
            Logger.debug(TAG, "invalid vault entry: " + vaultBuilder.getError());
            return null;
        }
    }

    /**
     * Runs the same window-by-window traversal as buildFrames and returns the flat list of
     * fillable nodes. The traversal rewrites lastWasUsername as a side effect, but an identical
     * structure yields the same final value.
     */
    private List<ViewNode> collectViewNodes(AssistStructure structure) {
        int windowCount = structure.getWindowNodeCount();
        List<ViewNode> viewNodes = new ArrayList<ViewNode>();
        for (int i = 0; i < windowCount; i++) {
            WindowNode windowNode = structure.getWindowNodeAt(i);
            collectFillableNodes(windowNode.getRootViewNode(), viewNodes);
        }
        return viewNodes;
    }

    /**
     * A mutable holder for values found during a save. Null means the value was not found, and a
     * later assignment replaces an earlier one. onSaveRequest stores a vault only when both fields
     * are non-null.
     */
    private class CapturedCredentials {
        public String username = null;
        public String password = null;
    }

    /**
     * Checks four sources in order and returns at the first hit: the hint containing "username",
     * an autofill hint equal to "username" ignoring case, the resource id entry containing any of
     * several words, and a "label" attribute of an HTML input. Matching is by substring, so an id
     * such as "password_login" matches on "login". Because collectFillableNodes tries this check
     * before isPasswordField, such a field counts as a username.
     */
    private static boolean isUsernameField(ViewNode viewNode) {
        String hint = viewNode.getHint();
        if (hint != null) {
            if (hint.toLowerCase().contains("username")) {
                return true;
            }
        }
        String[] autofill = viewNode.getAutofillHints();
        if (autofill != null && autofill.length > 0) {
            for (int i = 0; i < autofill.length; i++) {
                if ("username".equalsIgnoreCase(autofill[i])) {
                    return true;
                }
            }
        }
        String id = viewNode.getIdEntry();
        if (id != null) {
            if (id.toLowerCase().contains("signin") || id.toLowerCase().contains("account")
                    || id.toLowerCase().contains("username") || id.toLowerCase().contains("user")
                    || id.toLowerCase().contains("login") || id.toLowerCase().contains("profile")
                    || id.toLowerCase().contains("member")
            ) {
                return true;
            }
        }
        HtmlInfo html = viewNode.getHtmlInfo();
        if (html != null && html.getTag().toLowerCase().equalsIgnoreCase("input")) {
            // Only "label" attributes are inspected here. Every attribute is still logged as the
            // loop passes over it.
            for (Pair<String, String> attr : html.getAttributes()) {
                Logger.debug(TAG, attr.first + "=" + attr.second);
                if (attr.first.equalsIgnoreCase("label")) {
                    if ((attr.second != null
                            && (attr.second.toLowerCase().contains("signin")
                            || attr.second.toLowerCase().contains("account")
                            || attr.second.toLowerCase().contains("username")
                            || attr.second.toLowerCase().contains("user")
                            || attr.second.toLowerCase().contains("login")
                            || attr.second.toLowerCase().contains("profile")
                            || attr.second.toLowerCase().contains("member")
                    ))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the tree depth-first, visiting a node before its children, so the list order follows
     * the view hierarchy; buildFrames relies on that order to pair fields. Only AUTOFILL_TYPE_TEXT
     * nodes can be added, but children are visited for every node.
     */
    private void collectFillableNodes(ViewNode node, List<ViewNode> nodes) {
        Logger.debug(TAG, "input web domain: " + node.getWebDomain());
        if (node.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
            // Masking keeps only the variation bits. For example, TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD is 0x81, and 0x81 & 0xff0 gives 0x80, the password
            // variation.
            int inputTypeVariation = node.getInputType() & InputType.TYPE_MASK_VARIATION;
            switch (inputTypeVariation) {
                // Email address fields are treated as the username half of a login.
                case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                    Logger.debug(TAG, "found email address");
                    nodes.add(node);
                    lastWasUsername = true;
                    break;

                case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                    Logger.debug(TAG, "found password");
                    lastWasUsername = false;
                    nodes.add(node);
                    break;

                // When the input type gives no clue, the heuristics run in the order username,
                // password, email, and the first match decides the field's role.
                case InputType.TYPE_TEXT_VARIATION_NORMAL:
                case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
                    // no telling variation, fall back to hints, ids and HTML attributes
                    if (isUsernameField(node)) {
                        Logger.debug(TAG, "found username alt");
                        lastWasUsername = true;
                        nodes.add(node);
                    } else if (isPasswordField(node)) {
                        Logger.debug(TAG, "found password alt");
                        lastWasUsername = false;
                        nodes.add(node);
                    } else if (isEmailField(node)) {
                        Logger.debug(TAG, "found email address alt");
                        lastWasUsername = true;
                        nodes.add(node);
                    } else {
                        Logger.debug(TAG, "found something else");
                        Logger.debug(TAG, node.getHint() + "");
                        Logger.debug(TAG, node.getIdEntry() + "");
                        Logger.debug(TAG, "hint: " + node.getHint());
                        Logger.debug(TAG, "id: " + node.getIdEntry());
                        Logger.debug(TAG, "class: " + node.getClassName());
                        Logger.debug(TAG, "text: " + node.getText());
                        Logger.debug(TAG, "id package: " + node.getIdPackage());
                        Logger.debug(TAG, "id type " + node.getIdType());
                        Logger.debug(TAG, "web domnain: " + node.getWebDomain());
                        Logger.debug(TAG, "desc: " + node.getContentDescription());
                        Logger.debug(TAG, "is focusable: " + node.isFocusable());
                        Logger.debug(TAG, "is focused: " + node.isFocused());
                        Logger.debug(TAG, "is activated " + node.isActivated());
                        Logger.debug(TAG, "is selected " + node.isSelected());
                        Logger.debug(TAG, "child count " + node.getChildCount());
                        Logger.debug(TAG, "input type: " + node.getInputType());
                        // ViewNode.getImportantForAutofill needs API P. A node added through this
                        // branch leaves lastWasUsername untouched, so in single-field mode its
                        // role is inherited from the previously classified field.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Logger.debug(TAG, "text id entry: " + node.getTextIdEntry());
                            Logger.debug(TAG, "important for autofill: " + (node.getImportantForAutofill() & View.IMPORTANT_FOR_AUTOFILL_YES));
                            if (((node.getImportantForAutofill() & View.IMPORTANT_FOR_AUTOFILL_YES) == View.IMPORTANT_FOR_AUTOFILL_YES) && manualRequest) {
                                Logger.debug(TAG, "Manual request adding view");
                                nodes.add(node);
                            }
                        }
                        HtmlInfo html = node.getHtmlInfo();
                        if (html != null) {
                            Logger.debug(TAG, "HTML " + html.getTag());
                            Logger.debug(TAG, "HTML " + html.toString());
                        }
                        String[] autofill = node.getAutofillHints();
                        if (autofill != null && autofill.length > 0) {
                            for (int i = 0; i < autofill.length; i++) {
                                Logger.debug(TAG, "autofillhint: " + autofill[i]);
                            }
                        }
                    }
                    break;

                default:
                    Logger.debug(TAG, "found other type: " + inputTypeVariation);
                    break;
            }

        } else {
            Logger.debug(TAG, "not text found something more sinister");
            Logger.debug(TAG, node.getClassName() + "");
        }
        // Recursion continues through every child whether or not the current node was added.
        int childrenSize = node.getChildCount();
        for (int i = 0; i < childrenSize; i++) {
            collectFillableNodes(node.getChildAt(i), nodes);
        }
    }

    /**
     * Pairs the collected fields in order: items 0 and 1 become one target, items 2 and 3 the
     * next, and so on. For example, five fields give the pairs (0,1) and (2,3), and field 4 is
     * dropped. Exactly one field produces a multi-login target with only one id set, and no fields
     * produce an empty list. lastWasUsername is not reset before the traversal, so it only changes
     * when some field gets classified.
     */
    private List<AutofillTarget> buildFrames(AssistStructure structure) {
        int windowCount = structure.getWindowNodeCount();
        List<ViewNode> pass = new ArrayList<ViewNode>();
        for (int i = 0; i < windowCount; i++) {
            WindowNode windowNode = structure.getWindowNodeAt(i);
            collectFillableNodes(windowNode.getRootViewNode(), pass);
        }
        List<AutofillTarget> out = new ArrayList<AutofillTarget>();
        if (pass.size() > 1) {
            multiLogin = false;
            // consecutive fillable fields are paired as username and password
            for (int i = 0; i < pass.size() - 1; i += 2) {
                AutofillTarget frame = new AutofillTarget();
                frame.usernameFieldId = pass.get(i).getAutofillId();
                frame.passwordFieldId = pass.get(i + 1).getAutofillId();
                frame.webDomain = pass.get(i).getWebDomain();
                out.add(frame);
            }
        } else if (pass.size() == 1) {
            multiLogin = true;
            AutofillTarget frame = new AutofillTarget();
            // The single field's role is taken from lastWasUsername, which at this point describes
            // the last field classified during the traversal.
            if (lastWasUsername) {
                frame.usernameFieldId = pass.get(0).getAutofillId();
            } else {
                frame.passwordFieldId = pass.get(0).getAutofillId();
            }
            frame.webDomain = pass.get(0).getWebDomain();
            out.add(frame);
        }
        return out;
    }

    /**
     * Returns true when the hint or any autofill hint contains "password", or when an HTML input's
     * "label" or "type" attribute contains it. The equality test on the autofill hint is covered
     * by the substring test that follows it.
     */
    private static boolean isPasswordField(ViewNode viewNode) {
        String hint = viewNode.getHint();
        if (hint != null) {
            if (hint.toLowerCase().contains("password")) {
                return true;
            }
        }
        String[] autofill = viewNode.getAutofillHints();
        if (autofill != null && autofill.length > 0) {
            for (int i = 0; i < autofill.length; i++) {
                if ("password".equalsIgnoreCase(autofill[i])) {
                    return true;
                } else if (autofill[i].toLowerCase().contains("password")) {
                    return true;
                }
            }
        }
        HtmlInfo html = viewNode.getHtmlInfo();
        if (html != null && html.getTag().toLowerCase().equalsIgnoreCase("input")) {
            for (Pair<String, String> attr : html.getAttributes()) {
                Logger.debug(TAG, attr.first + "=" + attr.second);
                if (attr.first.equalsIgnoreCase("label")) {
                    if ((attr.second != null
                            && (attr.second.toLowerCase().contains("password")))) {
                        return true;
                    }
                } else if (attr.first.equalsIgnoreCase("type")) {
                    if ((attr.second != null
                            && (attr.second.toLowerCase().contains("password")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirrors isPasswordField with "email": it checks the hint, the autofill hints (including
     * "emailAddress"), and the "label" and "type" attributes of HTML inputs.
     */
    private static boolean isEmailField(ViewNode viewNode) {
        String hint = viewNode.getHint();
        if (hint != null) {
            if (hint.toLowerCase().contains("email")) {
                return true;
            }
        }
        String[] autofill = viewNode.getAutofillHints();
        if (autofill != null && autofill.length > 0) {
            for (int i = 0; i < autofill.length; i++) {
                if ("emailAddress".equalsIgnoreCase(autofill[i])) {
                    return true;
                } else if (autofill[i].toLowerCase().contains("email")) {
                    return true;
                }
            }
        }
        HtmlInfo html = viewNode.getHtmlInfo();
        if (html != null && html.getTag().toLowerCase().equalsIgnoreCase("input")) {
            for (Pair<String, String> attr : html.getAttributes()) {
                Logger.debug(TAG, attr.first + "=" + attr.second);
                if (attr.first.equalsIgnoreCase("label")) {
                    if ((attr.second != null
                            && (attr.second.toLowerCase().contains("email")))) {
                        return true;
                    }
                } else if (attr.first.equalsIgnoreCase("type")) {
                    if ((attr.second != null
                            && (attr.second.toLowerCase().contains("email")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Static so it can serve as the cancellation listener through a method reference; cancellation
     * only logs.
     */
    private static void logCancelled() {
        Logger.debug(TAG, "onFillRequest Cancelled");
    }

    /**
     * Obtains the shared store and scanner instances once the system binds the service. entryStore
     * must be set before onSaveRequest can store anything.
     */
    @Override
    public void onConnected() {
        Logger.debug(TAG, "onConnected");
        entryStore = EntryStore.getInstance(this);
        bleScanner = BleScanner.getInstance(this);
        uuidLabels = new HashMap<UUID, String>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public void onDisconnected() {
        Logger.debug(TAG, "onDisconnected");
    }

    @Override
    public synchronized void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
        Logger.debug(TAG, "onFillRequest");
        // Must be set before buildFrames, because collectFillableNodes reads it while classifying
        // fields.
        manualRequest = (request.getFlags() & FillRequest.FLAG_MANUAL_REQUEST) == FillRequest.FLAG_MANUAL_REQUEST;
        cancellationSignal.setOnCancelListener(EKAutofillService::logCancelled);
        List<FillContext> contexts = request.getFillContexts();
        // The last fill context holds the screen currently being filled; earlier contexts belong
        // to previous screens of the same session.
        FillContext fillContext = contexts.get(contexts.size() - 1);
        AssistStructure structure = fillContext.getStructure();
        // buildFrames has to run before any dataset builder, since it sets multiLogin and
        // lastWasUsername.
        List<AutofillTarget> targets = buildFrames(structure);
        List<ViewNode> nodes = collectViewNodes(structure);
        String packageName = structure.getActivityComponent().getPackageName();
        // Only the first target's web domain is kept, and the credential search uses it for every
        // target.
        String webDomain = targets.size() > 0 ? targets.get(0).webDomain : null;
        String className = structure.getWindowNodeAt(0).getRootViewNode().getClassName();
        String prettyName;

        // Requests coming from this service's own package get a null response, so no autofill UI
        // appears on its own screens.
        if (getPackageName().equals(packageName)) {
            Logger.verbose(TAG, "ignoring fill request from Everykey");
            cancellationSignal.cancel();
            callback.onSuccess(null);
            return;
        }

        try {
            prettyName = AutofillSearch.getAppLabel(this, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            prettyName = packageName;
        }
        Logger.debug(TAG, "package name: " + packageName);
        Logger.debug(TAG, "pretty name: " + prettyName);
        Logger.debug(TAG, "web domain: " + webDomain);
        Logger.debug(TAG, "class type: " + className);

        // Only enabled keys count here. The HashSet collapses several keys belonging to the same
        // owner into one search entry.
        List<Key> keys = KeyStore.getInstance(this).findEnabled();
        Set<User> owners = new HashSet<User>();
        for (Key key : keys) {
            owners.add(key.getOwner());
        }
        List<User> ownerList = new ArrayList<User>(owners);
        if (ownerList.isEmpty()) {
        }

        // hash stays null when the app's certificate cannot be hashed. The first signature
        // comparison guards against null; later lookups that throw are caught.
        String hash = null;
        try {
            hash = CertificateHasher.computeCertHash(this, packageName);
        } catch (Exception e) {
            Logger.debug(TAG, "no hash for package: " + packageName);
        }

        FillResponse.Builder fillResponse = new FillResponse.Builder();
        // Keyed by vault, so a vault found again for a later target replaces the dataset built for
        // an earlier one.
        Map<Vault, MetaDataset> datasets = new HashMap<Vault, MetaDataset>();
        List<AutofillId> autofillInput = new ArrayList<AutofillId>();
        // Cleared whenever an offered credential cannot be tied to the app's signature: web-only
        // or unknown usages, or a failed hash-database lookup. It decides whether the warning
        // header variants are shown.
        boolean hashOk = true;
        for (int i = 0; i < targets.size(); i++) {
            Set<Vault> credentials = AutofillSearch.searchCredentials(this, ownerList, packageName, webDomain);
            // When no credential matches, this target still gets its SaveInfo below, so the user
            // can save a new login.
            if (!credentials.isEmpty()) {
                autofillInput.add(targets.get(i).usernameFieldId);
                autofillInput.add(targets.get(i).passwordFieldId);
                for (Vault vault : credentials) {

                    // A page with a web domain prefers the vault's URL usage; a native app prefers
                    // its app usage.
                    Usage usage = webDomain != null ? AutofillSearch.pickUrlCredentialFirst(vault) : AutofillSearch.pickAppUsageFirst(vault);
                    if (usage instanceof AppUsage) {
                        ApkSignature sig = ((AppUsage) usage).getSignature();
                        // The app's current certificate hash equals the signature recorded in the
                        // vault, so the dataset is offered and flagged as verified.
                        if (sig != null && hash != null && hash.equals(sig.getApkSignature())) {
                            Logger.debug(TAG, "stored hash match for: " + vault.getData().getUsername());
                            Dataset dataset = buildDataset(vault, targets.get(i));
                            MetaDataset meta = new MetaDataset(vault.getVaultId().toString(), dataset, true);
                            datasets.put(vault, meta);
                        } else {
                            // Falls back to the hash database. If the stored hash for this package
                            // is the empty string, the hash of the first entry listed under the
                            // app's own hash is used instead. seenHash is true only when that
                            // result equals the app's hash, and any exception along the way counts
                            // as a mismatch and clears hashOk.
                            boolean seenHash = false;
                            try {
                                HashDatabase hashDb = HashDatabase.getInstance(this);
                                String otherHash = hashDb.getEntry(packageName).getHash();
                                if ("".equals(otherHash)) {
                                    List<HashEntry> entries = hashDb.getEntries(hash);
                                    if (entries.size() > 0) {
                                        otherHash = entries.get(0).getHash();
                                    }
                                }
                                seenHash = hash.equals(otherHash);
                            } catch (Exception e) {
                                Logger.debug(TAG, "Hash does not match: " + vault.getData().getUsername());
                                seenHash = false;
                                hashOk = false;
                            }
                            // A stored signature that the app's certificate does not match keeps
                            // the login from this app.
                            if (sig == null || sig.getApkSignature() == null || seenHash) {
                                Dataset dataset = buildDataset(vault, targets.get(i));
                                MetaDataset meta = new MetaDataset(vault.getVaultId().toString(), dataset, seenHash);
                                datasets.put(vault, meta);
                            }
                        }
                    } else if (usage instanceof UrlCredential) {
                        Logger.debug(TAG, "only have web cred for: " + vault.getData().getUsername());
                        Dataset dataset = buildDataset(vault, targets.get(i));
                        MetaDataset meta = new MetaDataset(vault.getVaultId().toString(), dataset, false);
                        datasets.put(vault, meta);
                        hashOk = false;
                    } else {
                        Logger.debug(TAG, "unknown cred type for: " + vault.getData().getUsername());
                        Dataset dataset = buildDataset(vault, targets.get(i));
                        MetaDataset meta = new MetaDataset(vault.getVaultId().toString(), dataset, false);
                        datasets.put(vault, meta);
                        hashOk = false;
                    }
                }
            }
            // For a login split over two screens, the username screen stores its field id and the
            // multi-login flag in client state and asks to save only the username. The password
            // screen reads that state back from the request, adds its own field id, and asks to
            // save both ids, triggered once all of those views become invisible. Without earlier
            // client state, the password screen sets no SaveInfo.
            if (multiLogin) {
                if (lastWasUsername) {
                    Bundle extra = new Bundle();
                    extra.putParcelable("usernameId", targets.get(i).usernameFieldId);
                    extra.putBoolean("isMultiLogin", multiLogin);
                    fillResponse.setClientState(extra);
                    SaveInfo saveInfo = new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME, new AutofillId[]{targets.get(i).usernameFieldId}).build();
                    fillResponse.setSaveInfo(saveInfo);
                } else {
                    Bundle extra = request.getClientState();
                    if (extra != null) {
                        AutofillId username = extra.getParcelable("usernameId");
                        extra.putParcelable("passwordId", targets.get(i).passwordFieldId);
                        extra.putBoolean("isMultiLogin", multiLogin);
                        fillResponse.setClientState(extra);
                        SaveInfo saveInfo =
                                new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD,
                                        new AutofillId[]{username, targets.get(i).passwordFieldId})
                                        .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
                                        .build();
                        fillResponse.setSaveInfo(saveInfo);
                    }
                }
            } else {
                // setSaveInfo replaces any value set in an earlier iteration, so with several
                // targets only the last target's SaveInfo reaches the response.
                Logger.debug(TAG, "setting save info request...");
                SaveInfo saveInfo =
                        new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD,
                                new AutofillId[]{targets.get(i).usernameFieldId, targets.get(i).passwordFieldId})
                                .build();
                fillResponse.setSaveInfo(saveInfo);
            }

        }
        // With exactly one match, the header is chosen by whether hashOk holds and whether the API
        // level is at least P. hashOk on P or later uses the plain header view, and hashOk below P
        // uses a plain header dataset. Without hashOk, below P uses a warning header dataset and P
        // or later uses the warning header view.
        if (datasets.size() == 1) {
            Vault loneEk = datasets.keySet().iterator().next();
            MetaDataset loneMeta = datasets.get(loneEk);

            RemoteViews header;
            Dataset headerDataset;
            if (hashOk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                header = new RemoteViews(getPackageName(), R.layout.exported_autofill_header);
                fillResponse.setHeader(header);
            } else {
                if (hashOk && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    headerDataset = buildHeaderDataset(loneEk, targets.get(0), false);
                    fillResponse.addDataset(headerDataset);
                } else {
                    // This branch is reached only when hashOk is false, so the condition comes
                    // down to whether the API level is below P.
                    if (hashOk || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        headerDataset = buildHeaderDataset(loneEk, targets.get(0), true);
                        fillResponse.addDataset(headerDataset);
                    } else {
                        header = new RemoteViews(getPackageName(), R.layout.exported_autofill_header_warning);
                        fillResponse.setHeader(header);
                    }
                }
            }

            // Added after any header dataset, so on older APIs the header entry appears above the
            // credential.
            fillResponse.addDataset(loneMeta.getDataset());
            // An unverified match starts a background job with the vault id, the package name and
            // a hash-update flag.
            if (!loneMeta.hasHash()) {
                Intent updateIntent = new Intent("ACTION_AUTOFILL_CRED_SELECT");
                updateIntent.putExtra("EXTRA_AUTOFILL_CRED_ID", loneEk.getVaultId().toString());
                updateIntent.putExtra("EXTRA_AUTOFILL_PACKAGENAME", packageName);
                updateIntent.putExtra("EXTRA_AUTOFILL_CRED_NEEDS_HASH_UPDATE", true);
                AutofillCredUpdateJobIntentService.startUpdate(this, updateIntent);
            }

        } else if (datasets.size() > 1) {
            Intent authIntent = new Intent(this, AutofillAuthActivity.class);
            ArrayList<String> ekIds = new ArrayList<String>();
            for (Vault ek : datasets.keySet()) {
                MetaDataset meta = datasets.get(ek);
                String ekId = ek.getVaultId().toString();
                authIntent.putExtra(ekId + "EXTRA_DATASET", meta.getDataset());
                authIntent.putExtra(ekId + "EXTRA_HAS_HASH", meta.hasHash());
                ekIds.add(ekId);
            }

            authIntent.putStringArrayListExtra("EXTRA_KEYSET", ekIds);
            authIntent.putExtra("EXTRA_SHOW_WARNING", !hashOk);
            authIntent.putExtra("EXTRA_AUTOFILL_PACKAGENAME", packageName);
            Dataset emptySet = buildEmptyDataset(targets.get(0));
            authIntent.putExtra("EXTRA_NULL_DATASET", emptySet);
            Logger.debug(TAG, "sending intent: ");
            Logger.debug(TAG, authIntent.getStringArrayListExtra("EXTRA_KEYSET").size() + "");
            Logger.debug(TAG, authIntent.getBooleanExtra("EXTRA_SHOW_WARNING", false) + "");
            // Request code 1 together with FLAG_CANCEL_CURRENT replaces any earlier pending intent
            // from this service, and FLAG_ONE_SHOT lets it be sent only once.
            PendingIntent intent = PendingIntent.getActivity(this, 1, authIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            // Only one entry is added to the response. It carries the first vault's values and
            // opens the activity when chosen.
            Dataset authSet = buildAuthDataset(datasets.keySet().iterator().next(), targets.get(0), intent.getIntentSender());
            fillResponse.addDataset(authSet);
        }

        // No targets means no fillable fields were found, so a null response shows nothing. Any
        // exception thrown while building the response is reported to the system as a failure.
        if (targets.size() > 0) {
            Logger.debug(TAG, "building response. got " + targets.size() + " frames");
            FillResponse response;
            try {
                response = fillResponse.build();
                callback.onSuccess(response);
            } catch (Exception e) {
                callback.onFailure("No credentials");
            }
        } else {
            callback.onSuccess(null);
        }
    }

    @Override
    public void onSaveRequest(SaveRequest saveRequest, SaveCallback saveCallback) {
        Logger.debug(TAG, "onSaveRequest");
        List<FillContext> fillContexts = saveRequest.getFillContexts();
        Logger.debug(TAG, "fill contexts: " + fillContexts.size());
        List<AssistStructure> structures = new ArrayList<AssistStructure>();
        for (int i = 0; i < fillContexts.size(); i++) {
            Logger.debug(TAG, fillContexts.get(i).toString());
            structures.add(fillContexts.get(i).getStructure());
        }
        AssistStructure currentStructure = structures.get(structures.size() - 1);
        String packageName = currentStructure.getActivityComponent().getPackageName();

        ViewNode rootNode = currentStructure.getWindowNodeAt(0).getRootViewNode();
        String webDomain = rootNode.getWebDomain();
        List<Key> keys = KeyStore.getInstance(this).getAll();
        Set<User> owners = new HashSet<User>();
        // Without any key there is no owner to store the vault under, so the save is refused.
        if (keys.isEmpty()) {
            saveCallback.onFailure("No Everykeys in range");
            return;
        }

        for (Key key : keys) {
            owners.add(key.getOwner());
        }
        // Nodes from earlier screens come first in the list, so a value from a later screen
        // overwrites an earlier one.
        List<ViewNode> nodes = new ArrayList<ViewNode>();
        for (AssistStructure structure : structures) {
            nodes.addAll(collectViewNodes(structure));
        }

        CapturedCredentials credentials = new CapturedCredentials();

        for (ViewNode node : nodes) {
            // The hint path compares against the View hint constants case-sensitively; a password
            // is also accepted from any hint containing "password". Nodes whose autofill value is
            // null are skipped.
            if (node.getAutofillHints() != null && node.getAutofillHints().length > 0 && node.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
                Logger.debug(TAG, "we have hints!");
                String[] hints = node.getAutofillHints();
                for (int i = 0; i < hints.length; i++) {
                    Logger.debug(TAG, "hint: " + hints[i]);
                    if (node.getAutofillValue() == null) {
                        continue;
                    }
                    if (hints[i].equals(View.AUTOFILL_HINT_EMAIL_ADDRESS) || hints[i].equals(View.AUTOFILL_HINT_USERNAME)) {
                        credentials.username = node.getAutofillValue().getTextValue().toString();
                        Logger.debug(TAG, "found username: " + credentials.username);
                    }
                    if (hints[i].equals(View.AUTOFILL_HINT_PASSWORD) || hints[i].toLowerCase().contains("password")) {
                        credentials.password = node.getAutofillValue().getTextValue().toString();
                        Logger.debug(TAG, "found password");
                    }
                }
            } else {
                Logger.debug(TAG, "no hints");
                // With no hints, the normal text variation counts as a username too, so the last
                // plain text field holding a value in traversal order sets the username.
                if (((node.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) ||
                        ((node.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) ||
                        ((node.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_NORMAL)
                ) {
                    // Save username
                    if (node.getAutofillValue() != null) {
                        credentials.username = node.getAutofillValue().getTextValue().toString();
                        Logger.debug(TAG, "found username: " + credentials.username);
                    } else {
                        Logger.debug(TAG, node.getText() + "");
                    }
                } else if (
                        ((node.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                                ((node.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ||
                                ((node.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
                    if (node.getAutofillValue() != null) {
                        credentials.password = node.getAutofillValue().getTextValue().toString();
                        Logger.debug(TAG, "found password");
                    }
                } else {
                    Logger.debug(TAG, node.getHint() + "");
                    Logger.debug(TAG, node.getInputType() + "");
                }
            }
        }
        // Client state comes from the earlier fill response. The multi-login flag read here
        // overwrites the field. When it is set, values taken from the stored field ids replace
        // whatever the passes above found; an id missing from the bundle reads as null and matches
        // no node.
        Bundle extra = saveRequest.getClientState();
        multiLogin = (extra != null && extra.getBoolean("isMultiLogin", false));
        if (multiLogin) {
            AutofillId usernameId = extra.getParcelable("usernameId");
            AutofillId passwordId = extra.getParcelable("passwordId");
            Logger.debug(TAG, "save nodelist length: " + nodes.size());
            for (ViewNode node : nodes) {
                if (node.getAutofillValue() == null) {
                    continue;
                }
                if (node.getAutofillId().equals(usernameId)) {
                    credentials.username = node.getAutofillValue().getTextValue().toString();
                }
                if (node.getAutofillId().equals(passwordId)) {
                    credentials.password = node.getAutofillValue().getTextValue().toString();
                }
            }
        }
        // Both values are required. A vault is stored only when the last screen has no web domain;
        // for a web page, success is still reported but nothing is stored.
        if (credentials.username != null && credentials.password != null) {
            if (webDomain == null || webDomain.length() <= 0) {
                // Each owner gets a separate vault with its own random id. A null result from
                // resolveCredential is only logged and does not stop the other owners.
                for (User user : owners) {
                    Vault cred = resolveCredential(packageName, credentials, user);
                    if (cred != null) {
                        entryStore.createEntry(cred, user);
                    } else {
                        Logger.debug(TAG, "was null");
                    }
                }
            }
            saveCallback.onSuccess();
        } else {
            saveCallback.onFailure("No data found to save");
        }
    }
}
