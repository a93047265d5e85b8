/*
 * Lets the user create a new vault credential or edit an existing one, made of a website URL, a
 * username, a password and a set of linked apps. onCreate reads the user and optional credential
 * ids from the intent, loads both from their stores, splits the credential's items into the form's
 * fields, then wires the listeners. Saving rebuilds the item list from the form, wraps it in a
 * Vault and hands it to EntryStore as a create or an update. A native scorer drives a colored
 * strength bar, and a global layout listener hides the bottom bar while the keyboard takes up the
 * screen.
 */
package com.obvevio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvevio.android.AppConfig;
import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.AliasUsage;
import com.obvevio.android.keymanagement.vault.model.ApkSignature;
import com.obvevio.android.keymanagement.vault.model.AppUsage;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;
import com.obvevio.android.keymanagement.apps.AppOrigin;
import com.obvevio.android.keymanagement.vault.apps.web.WebOrigin;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.Counter;
import com.obvevio.android.utils.CountTrigger;
import com.obvevio.android.utils.hash.CertificateHasher;
import com.obvevio.android.utils.migration.MigrationManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class CreateNewCredentialActivity extends FeedbackBannerActivity {
    private static final String TAG = "CreateNewCredentialActivity";

    /**
     * Posts the delayed showBottomBar call from onLayoutChanged onto the main thread.
     */
    private final Handler handler = new Handler();

    private Button saveButton, cancelButton;
    private TextView appsText;
    private TextView selectText;
    private ImageView arrowIcon;
    private EditText websiteEdit, usernameEdit, passwordEdit;
    private TextView generateText;

    private int weakColor, goodColor, strongColor;
    private ProgressBar progressBar;
    private ViewGroup bottomBar;

    /**
     * Filled from the loaded credential's items by loadCredentialItems, and null for a new
     * credential.
     */
    private AliasUsage androidCredential;
    /**
     * The loaded credential's URL item, which populateFields uses to fill the website field.
     */
    private UrlCredential urlCredential;

    /**
     * Stays null until a credential with items is loaded or the app picker returns, so each reader
     * checks it for null first.
     */
    private List<AppUsage> selectedApps;

    private User user;
    /**
     * The entry being edited, or null when creating; onSave uses this to choose between
     * createEntry and updateEntry.
     */
    private Vault credential;

    /**
     * True when the intent carried a credential id, which in onSave skips URL validation and
     * builds the URL item with the two-argument constructor.
     */
    private boolean editing;

    static {
        // Loaded when the class initializes, so the native scoreNative binding exists before the
        // first password is scored.
        System.loadLibrary("zxcvbn-lib");
    }

    /**
     * Multiplies dp by the display density, e.g. 200 dp on a screen of density 2.0 gives 400 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Native password scorer; updatePasswordStrength maps its result to a color band and a
     * progress value.
     */
    public native double scoreNative(String password);

    /**
     * Shows the password as visible text while the field has focus. Losing focus restores the
     * input type and typeface captured in setListeners, because a change of input type can also
     * change the typeface.
     */
    private void applyPasswordInputType(final int inputType,
                                        final Typeface originalTypeface,
                                        final View v, final boolean hasFocus) {
        if (hasFocus) {
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordEdit.setInputType(inputType);
            passwordEdit.setTypeface(originalTypeface);
        }
    }

    // Writes c into the (count + 1)-th still empty slot of password.
    private static void insertRandomChar(int count, char[] password, char c) {
        // Only slots holding char 0 count as empty. Example: count 2 with slot 0 already filled
        // passes slot 0, counts slots 1, 2 and 3, and writes to slot 3. Callers keep count below
        // the number of empty slots so index stays inside the array.
        int index = -1;
        while (count >= 0) {
            index++;
            if (password[index] == 0) {
                count--;
            }
        }

        password[index] = c;
    }

    /**
     * The id travels under the same extra key that onCreate reads back and casts to UUID; with no
     * credential id, the screen opens in create mode.
     */
    public static void launch(final Context context, final User user) {
        final Intent intent = new Intent(context, CreateNewCredentialActivity.class);

        intent.putExtra("EXTRA_USER_ID", user.getId());

        context.startActivity(intent);
    }

    /**
     * Adds the vault id under the credential key, so onCreate sets editing and loads that entry.
     */
    public static void launchForCredential(final Context context,
                                           final User user,
                                           final Vault credential) {
        final Intent intent = new Intent(context, CreateNewCredentialActivity.class);

        intent.putExtra("EXTRA_USER_ID", user.getId());
        intent.putExtra("EXTRA_CRED_ID", credential.getVaultId());

        context.startActivity(intent);
    }

    private void onCancel(View v) {
        super.onBackPressed();
    }

    /**
     * Called once per migration result. Successes are counted, and when countTrigger.advance()
     * returns true the screen shows successes over the number of keys, e.g. "2/3 Migrations
     * Successful", and finishes.
     */
    private void onMigrationStep(Counter migrationCounter,
                                 CountTrigger countTrigger,
                                 List<Key> matchedKeys,
                                 boolean result) {
        if (result)
            migrationCounter.increment();

        if (countTrigger.advance()) {
            showFeedbackAndFinish(migrationCounter.getCount() + "/"
                    + matchedKeys.size() + " Migrations Successful", 1, 3000);
        }
    }

    private void loadData(final UUID userId, final UUID credentialId) {
        user = UserStore.getInstance(this).findById(userId);

        // A null credential id leaves credential null, which the rest of the screen treats as
        // create mode.
        if (credentialId != null)
            credential = EntryStore.getInstance(this).getEntry(credentialId);
    }

    /**
     * Disabled while the app picker is open, so a tap on these views does not fire pickApps again
     * until onActivityResult re-enables them.
     */
    private void setFieldsEnabled(boolean enabled) {
        appsText.setEnabled(enabled);
        selectText.setEnabled(enabled);
        arrowIcon.setEnabled(enabled);
    }

    /**
     * Items of these three types are rebuilt from the form on save. An item of any other type,
     * e.g. one typed "note", is carried over unchanged.
     */
    private static boolean isSupportedType(Usage item) {
        switch (item.getType()) {
            case "credWeb":
            case "credAndroid":
            case "alias":
                return true;
        }

        return false;
    }

    private void bindViews() {
        bottomBar = findViewById(R.id.bottom_bar);
        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(R.id.cancel_button);

        View chooseAppView = findViewById(R.id.list_apps);
        View websiteView = findViewById(R.id.list_websites);
        View emailView = findViewById(R.id.list_email);
        View passwordView = findViewById(R.id.list_password);

        // Three of the rows use the same child id R.id.text, so each lookup is made inside its own
        // row view to reach the right widget.
        appsText = chooseAppView.findViewById(R.id.text);
        selectText = chooseAppView.findViewById(R.id.select_text);
        arrowIcon = chooseAppView.findViewById(R.id.arrow_icon);
        websiteEdit = websiteView.findViewById(R.id.text);
        usernameEdit = emailView.findViewById(R.id.text);
        passwordEdit = passwordView.findViewById(R.id.text);
        generateText = passwordView.findViewById(R.id.generate_text);
        progressBar = passwordView.findViewById(R.id.progress_bar);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_password;
    }

    /**
     * Passes the current selection as label and package pairs, taken from each app's toString and
     * package name.
     */
    private void pickApps(View v) {
        setFieldsEnabled(false);

        ArrayList<AppOrigin> appOrigins = new ArrayList<>();

        if (selectedApps != null) {
            for (AppUsage app : selectedApps) {
                appOrigins.add(new AppOrigin(app.toString(), app.getPackageName()));
            }
        }

        AddAppActivity.start(this, appOrigins);
    }

    private void generatePassword(View v) {
        SecureRandom random = new SecureRandom();

        // Four slots are reserved for one character from each class, and the remaining length
        // minus that gap, 11, is filled from the combined pool, giving 15 characters in total.
        int passwordLength = 15, specialCharGap = 4;

        char[] password = new char[passwordLength];

        List<Character> lowerCase = new ArrayList<>();
        List<Character> upperCase = new ArrayList<>();
        List<Character> numerals = new ArrayList<>();
        List<Character> specialChars = new ArrayList<>();
        List<Character> anyChar = new ArrayList<>();

        char[] chars = "abcdefghijkopqrstuxyz".toCharArray();
        for (char ch : chars)
            lowerCase.add(ch);

        chars = "ACDEFGHJKLMNPQRSTUXYZ".toCharArray();
        for (char ch : chars)
            upperCase.add(ch);

        chars = "12345679".toCharArray();
        for (char ch : chars)
            numerals.add(ch);

        chars = "!@#$%^&*()-=_+[]{}\\\\<>/?~".toCharArray();
        for (char ch : chars)
            specialChars.add(ch);

        anyChar.addAll(lowerCase);
        anyChar.addAll(upperCase);
        anyChar.addAll(numerals);
        anyChar.addAll(specialChars);

        // Each bound equals the number of slots still empty: 15 for the first insert, then 14, 13
        // and 12, so every required character lands in a random free slot.
        insertRandomChar(
                random.nextInt(passwordLength),
                password,
                lowerCase.get(random.nextInt(lowerCase.size())));

        insertRandomChar(
                random.nextInt(passwordLength - 1),
                password,
                upperCase.get(random.nextInt(upperCase.size())));

        insertRandomChar(
                random.nextInt(passwordLength - 2),
                password,
                numerals.get(random.nextInt(numerals.size())));

        insertRandomChar(
                random.nextInt(passwordLength - 3),
                password,
                specialChars.get(random.nextInt(specialChars.size())));

        // i runs from 11 down to 1 and again equals the number of empty slots, so after the loop
        // every slot holds a character and none is left as char 0.
        for (int i = passwordLength - specialCharGap; i > 0; --i) {
            insertRandomChar(
                    random.nextInt(i),
                    password,
                    anyChar.get(random.nextInt(anyChar.size())));
        }

        // Strength is recalculated here as well as by the text watcher, so the bar is current
        // whether or not the watcher is attached yet.
        passwordEdit.setText(new String(password));

        updatePasswordStrength();
    }

    private void loadCredentialItems() {
        List<Usage> items = credential.getItems();

        // Apps are appended to any list that already exists, while for the alias and URL items the
        // last one found wins.
        if (selectedApps == null) selectedApps = new ArrayList<>();

        for (Usage item : items) {
            if (item instanceof AliasUsage) {
                androidCredential = (AliasUsage) item;
            } else if (item instanceof AppUsage) {
                selectedApps.add((AppUsage) item);
            } else if (item instanceof UrlCredential) {
                urlCredential = (UrlCredential) item;
            }
        }
    }

    private void onSave(View v) {
        // When the three fields match the migration values, saving is replaced by performMigration
        // and nothing is stored.
        if (checkMigration()) return;

        // Cancel is disabled while saving. Each error path turns it back on; the success path
        // finishes the activity instead.
        cancelButton.setEnabled(false);
        cancelButton.setClickable(false);

        Logger.debug(TAG, "is enabled: " + cancelButton.isEnabled());

        String error = null;

        Vault.VaultBuilder builder = new Vault.VaultBuilder();
        Credential.Builder credentialBuilder = new Credential.Builder();

        List<Usage> items = new ArrayList<>();

        if (credential != null) {
            builder.copyFrom(credential);
            credentialBuilder.copyFrom(credential.getData());

            // Items the form manages are dropped so that the URL and app items added below replace
            // them, while any other items are kept.
            for (Usage item : credential.getItems()) {
                if (!isSupportedType(item))
                    items.add(item);
            }
        } else {
            // A new entry gets a fresh vault id and object key, and the current user is added as a
            // collaborator with Integer.MAX_VALUE as its second argument.
            builder.randomVaultId()
                    .randomObjectKey()
                    .setSharedUsers(new Collaborator(user, Integer.MAX_VALUE));
        }

        String url = websiteEdit.getText().toString();
        // With ignoreWebsite set, the URL is discarded before validation, so no URL item is added.
        if(AppConfig.ignoreWebsite) url = null;
        if (url != null && !url.isEmpty()) {
            // Only new entries are checked for a web URL; when editing, whatever the field holds
            // is saved.
            if (!WebOrigin.isWebUrl(url) && !editing) {
                showFeedback("Invalid URL", -1);

                cancelButton.setEnabled(true);
                cancelButton.setClickable(true);

                return;
            }

            items.add(editing ? new UrlCredential(url, true) : new UrlCredential(url));
        }

        // Apps go in after the URL item, so the usage order is kept items, then the URL, then the
        // apps.
        if (selectedApps != null)
            items.addAll(selectedApps);

        credentialBuilder.setUsername(usernameEdit.getText().toString())
                .setPassword(passwordEdit.getText().toString())
                .setUsages(items.toArray(new Usage[items.size()]));

        // The credential is checked before the vault; a failure at either stage leaves nothing
        // stored and shows its own message.
        if (!credentialBuilder.isValid()) {
            Logger.debug(TAG, "error: " + credentialBuilder.getError());
            error = "Invalid Credential";
        } else {
            builder.setData(credentialBuilder.build());

            if (!builder.isValid()) {
                error = "Couldn't set decrypted data";
            } else {
                // This local shadows the field, so the following null check reads this.credential,
                // the entry loaded at start.
                Vault credential = builder.build();

                EntryStore entryStore = EntryStore.getInstance(this);

                // New entries are uploaded with a create request, and edits with an update.
                if (this.credential == null)
                    entryStore.createEntry(credential, user);
                else
                    entryStore.updateEntry(credential, user);

                finish();

                return;
            }
        }

        showFeedback(error, -1);

        cancelButton.setEnabled(true);
        cancelButton.setClickable(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 0 is handled. The picker fields come back on whatever the result code
        // is, even if the user backed out.
        if (requestCode == 0) {
            setFieldsEnabled(true);

            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> packageNames = intent.getExtras()
                        .getStringArrayList("EXTRA_APP_PACKAGES");

                ArrayList<String> appLabels = intent.getExtras()
                        .getStringArrayList("EXTRA_APP_PRETTY_NAMES");

                // A missing list or lists of unequal length abort before the old selection is
                // cleared, so the previous apps stay selected.
                if (packageNames == null || appLabels == null) {
                    Logger.debug(TAG, "onActivityResult: couldnt get extras");
                    return;
                }

                if (appLabels.size() != packageNames.size()) {
                    Logger.debug(TAG, "package/pretty name mismatch");
                    return;
                }

                if (selectedApps != null) {
                    selectedApps.clear();
                } else {
                    selectedApps = new ArrayList<>();
                }

                for (int i = 0; i < appLabels.size(); i++) {
                    AppUsage app;

                    // The certificate hash of the installed package becomes the app's signature.
                    // If hashing throws, the app is still added, but without a signature.
                    try {
                        ApkSignature signature = new ApkSignature(CertificateHasher
                                .computeCertHash(this, packageNames.get(i)));

                        app = new AppUsage(packageNames.get(i), appLabels.get(i), signature);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(TAG, "cannot create signature hash for package: "
                                + packageNames.get(i));
                        app = new AppUsage(packageNames.get(i), appLabels.get(i));
                    }

                    // Duplicates are removed through AppUsage equality, so a package returned
                    // twice is added only once.
                    if (!selectedApps.contains(app)) {
                        selectedApps.add(app);
                    }
                }

                // Each selected app is shown as its toString text, joined with ", ".
                appsText.setText(com.google.common.base.Joiner.on(", ").join(selectedApps));

                selectText.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.VISIBLE);

                appsText.setSelected(true);
            }
        }
    }

    private void populateFields() {
        appsText.setHint(getString(R.string.vault_apps_hint));
        selectText.setText(getString(R.string.vault_apps_hint));

        websiteEdit.setHint(getString(R.string.create_new_credential_website_hint));

        usernameEdit.setHint(getString(R.string.create_new_credential_username_hint));

        passwordEdit.setHint(getString(R.string.create_new_credential_password_hint));

        generateText.setText(getString(R.string.create_new_credential_generate_password_hint));

        // Also runs when creating, when selectedApps is still null and the apps text stays empty.
        if (selectedApps != null) {
            appsText.setText(com.google.common.base.Joiner.on(", ").join(selectedApps));
            appsText.setSelected(true);
        } else {
            appsText.setText("");
        }

        if (urlCredential != null) {
            // The website field shows the URL credential's address.
            websiteEdit.setText(urlCredential.getUrl());
        } else {
            websiteEdit.setText("");
        }

        // Username and password come from the decrypted data, and strength is scored directly
        // because the text watcher is not attached until setListeners runs.
        if (credential != null) {
            Credential decryptedCredential = credential.getData();

            usernameEdit.setText(decryptedCredential.getUsername());
            passwordEdit.setText(decryptedCredential.getPassword());

            updatePasswordStrength();
        }
    }

    private void onLayoutChanged(View v) {
        // The root view's height minus this view's height grows by about the keyboard's height
        // while the keyboard is shown.
        float heightDiff = v.getRootView().getHeight() - v.getHeight();

        if (heightDiff > dpToPx(getApplicationContext(), 200)) { // if more than 200 dp, it's probably a keyboard...
            bottomBar.setVisibility(View.GONE);
        } else if (heightDiff < dpToPx(getApplicationContext(), 200)) {
            // A difference of exactly 200 dp matches neither branch and leaves the bar as it is.
            handler.postDelayed(this::showBottomBar, 10);
        }
    }

    private void setListeners() {
        saveButton.setOnClickListener(this::onSave);
        cancelButton.setOnClickListener(this::onCancel);

        appsText.setOnClickListener(this::pickApps);
        selectText.setOnClickListener(this::pickApps);
        arrowIcon.setOnClickListener(this::pickApps);

        // Rescoring runs on every edit, so typing, generating and loading all move the strength
        // bar.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePasswordStrength();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Captured before the focus listener is set, so the field's first input type and typeface
        // are the ones restored on blur.
        final int inputType = passwordEdit.getInputType();
        final Typeface originalTypeface = passwordEdit.getTypeface();

        passwordEdit.setOnFocusChangeListener((v, hasFocus)
                -> CreateNewCredentialActivity.this.applyPasswordInputType(
                inputType, originalTypeface, v, hasFocus));

        generateText.setOnClickListener(this::generatePassword);
    }

    private void setupKeyboardListener() {
        // The keyboard starts hidden, so the first layout pass finds a small height difference and
        // keeps the bottom bar.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final View createCredView = findViewById(R.id.create_cred_view);

        // The global layout listener fires on every layout pass, including the resize when the
        // keyboard opens or closes.
        createCredView.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> CreateNewCredentialActivity.this.onLayoutChanged(createCredView));
    }

    private void updatePasswordStrength() {
        final String password = passwordEdit.getText().toString();
        final double score = scoreNative(password);

        int color;

        // Scores below 20 are weak, below 40 good, and 40 or more strong; e.g. 30 takes goodColor.
        if (score < 20) {
            color = weakColor;
        } else if (score < 40) {
            color = goodColor;
        } else {
            color = strongColor;
        }

        LayerDrawable drawable = (LayerDrawable) progressBar.getProgressDrawable();
        // The color is applied only to the progress layer, so the bar's background keeps its own
        // color.
        drawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // A score of 60 maps to 100 and 30 maps to 50. Scores above 60 give values above 100,
        // which ProgressBar clamps to its maximum.
        int progress = (int)Math.round((score * 100.d) / 60.d);

        progressBar.setProgress(progress);
    }

    private boolean checkMigration() {
        String url = websiteEdit.getText().toString(),
                email = usernameEdit.getText().toString(),
                pwd = passwordEdit.getText().toString();

        // All three fields must match fixed values, compared ignoring case, before the save is
        // diverted into migration.
        if ("migrate.example".equalsIgnoreCase(url)
                && "migrat.example".equalsIgnoreCase(email)
                && "migrate.example".equalsIgnoreCase(pwd)) {
            performMigration();

            return true;
        }

        return false;
    }

    private void performMigration() {
        showFeedback("Performing Migration...", 1);

        MigrationManager migrationManager = MigrationManager.getInstance(this);

        // Every key owned by the user is prepared and then migrated, and each run reports through
        // onMigrationStep. The shared counter and trigger gather all the results into a single
        // final message.
        List<Key> matchedKeys = KeyStore.getInstance(this).findByOwner(user);
        CountTrigger countTrigger = new CountTrigger(matchedKeys.size());
        Counter migrationCounter = new Counter();

        for (Key key : matchedKeys) {
            migrationManager.prepareMigration(user, key);
            migrationManager.performMigration((result) -> CreateNewCredentialActivity.this
                    .onMigrationStep(migrationCounter, countTrigger, matchedKeys, result));
        }
    }

    private void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colors are read before populateFields, which may call updatePasswordStrength, runs.
        weakColor = ContextCompat.getColor(this, R.color.password_weak);
        goodColor = ContextCompat.getColor(this, R.color.password_good);
        strongColor = ContextCompat.getColor(this, R.color.password_strong);

        bindViews();

        final UUID userId = (UUID) getIntent().getSerializableExtra("EXTRA_USER_ID");
        final UUID credentialId = (UUID) getIntent().getSerializableExtra("EXTRA_CRED_ID");

        // Create or edit mode is decided only by whether the intent has a credential id.
        editing = credentialId != null;

        setupKeyboardListener();

        bindViews();
        // Must run before loadCredentialItems and populateFields, which both read credential and
        // the fields it sets.
        loadData(userId, credentialId);

        if (credential != null)
            loadCredentialItems();

        populateFields();
        setListeners();

        // The generate click fills the password, and the save click follows 500 ms later.
        if (AppConfig.autoGenerateAndSave) {
            generateText.callOnClick();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveButton.callOnClick();
                }
            }, 500);

        } else if (AppConfig.autoSaveRandomCredential) {
            Random r = new Random();

            String t;
            StringBuilder s = new StringBuilder(5);

            for (int i = 0; i < 5; i++) {
                // nextFloat() times 26 truncates to 0..25, and adding 97 gives a lowercase letter,
                // e.g. 0.5 gives 13, which is 110, the letter 'n'.
                t = (Character.toString((char)((int)(r.nextFloat() * 26) + 97)));
                s.append(t);
            }

            String website = s + ".com";

            websiteEdit.setText(website);
            usernameEdit.setText("");

            generateText.callOnClick();

            // The save click is posted, so it runs on a later pass of the main thread, after
            // onCreate has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    saveButton.callOnClick();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
