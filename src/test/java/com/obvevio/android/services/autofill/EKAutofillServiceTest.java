package com.obvevio.android.services.autofill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.ApkSignature;
import com.obvevio.android.keymanagement.vault.model.AppUsage;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.services.autofill.ui.AutofillAuthActivity;
import com.obvevio.android.utils.hash.CertificateHasher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** The autofill service fills and saves the logins of another app from the vault of the key owners. */
@Config(shadows = EKAutofillServiceTest.WorkRecordingJobScheduler.class)
public class EKAutofillServiceTest extends AppTest {

  private static final String BANK = "com.example.bank";

  /** JobScheduler as Robolectric keeps it, also keeping the work a JobIntentService enqueues. */
  @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
  public static class WorkRecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * This list is static, so it outlives each test and is cleared in installBank.
     */
    static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
      work.add(item.getIntent());
      // The job is still scheduled through super, so getPendingJob keeps seeing it.
      return super.enqueue(job, item);
    }
  }

  /** The login screen of another app; a web domain makes its fields report that domain. */
  public static class LoginForm extends Activity {
    WebField user;
    WebField pass;

    @Override
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      user = new WebField(this);
      user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      pass = new WebField(this);
      pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      LinearLayout root = new LinearLayout(this);
      root.addView(user);
      root.addView(pass);
      setContentView(root);
    }
  }

  static class WebField extends EditText {
    String webDomain;
    boolean noValue;
    boolean noHint; // as before Android 14, which gives password fields the hint "passwordAuto"

    WebField(Context context) {
      super(context);
    }

    @Override
    public void onProvideAutofillStructure(ViewStructure structure, int flags) {
      super.onProvideAutofillStructure(structure, flags);
      if (noValue) {
        // A null value makes the field look like it holds no text.
        structure.setAutofillValue(null);
      }
      if (noHint) {
        structure.setAutofillHints(null);
      }
      if (webDomain != null) {
        structure.setWebDomain(webDomain);
        // The HTML info marks the field as an email input of a web page.
        structure.setHtmlInfo(structure.newHtmlInfoBuilder("input").addAttribute("type", "email").build());
      }
    }
  }

  private EKAutofillService service;
  private String bankHash;

  @Before
  public void installBank() throws Exception {
    WorkRecordingJobScheduler.work.clear();
    PackageInfo bank = new PackageInfo();
    bank.packageName = BANK;
    // The certificate bytes only have to be stable; bankHash is computed from them, so the tests
    // compare against the same hash the service computes.
    bank.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02, 0x03})};
    bank.applicationInfo = new ApplicationInfo();
    bank.applicationInfo.packageName = BANK;
    bank.applicationInfo.nonLocalizedLabel = "Bank";
    shadowOf(app.getPackageManager()).installPackage(bank);
    bankHash = CertificateHasher.computeCertHash(app, BANK);
    service = Robolectric.setupService(EKAutofillService.class);
    // The service is connected before any request, as the platform would connect it.
    service.onConnected();
  }

  /** Ann with K1 stored on this phone, enabled (in range) or not. */
  private User ann(boolean inRange) {
    User ann = storeUser("a@b.example", "Ann Lee", UUID.fromString(server.addUser("a@b.example", "X", "Ann Lee", true)));
    // Per the method's doc, an enabled key stands for one that is in range.
    storeKey(K1_SERIAL, ann, new byte[16]).setEnabled(inRange);
    return ann;
  }

  private static Vault login(User owner, String username, String password, Usage usage) {
    Credential data = new Credential.Builder().setUsername(username).setPassword(password).setUsages(usage).build();
    return new Vault.VaultBuilder().setData(data).randomVaultId().randomObjectKey()
        .setSharedUsers(new Collaborator(owner, Integer.MAX_VALUE)).build();
  }

  private Usage bankUsage(boolean signed) {
    // The unsigned usage carries no signature, so a fill has to confirm it and schedules the
    // update job.
    return signed ? new AppUsage(BANK, "Bank", new ApkSignature(bankHash)) : new AppUsage(BANK, "Bank");
  }

  /** Stores the logins in the owner's vault as the app does; the first vault use creates the owner's key bundle. */
  private void seed(User owner, Vault... logins) {
    // Waiting for the vault key first means the key bundle exists before any entry is created.
    VaultKeyManager.getInstance(app).getVaultKey(owner, key -> { });
    settle();
    EntryStore store = EntryStore.getInstance(app);
    // The count is taken first so seed also works on an owner who already has objects, as at the
    // second seed call.
    int before = server.objectsOf(owner.getEmail()).size();
    for (Vault login : logins) {
      store.createEntry(login, owner);
    }
    settle(5000, () -> server.objectsOf(owner.getEmail()).size() == before + logins.length);
    // The settle only waits, so this assert is what fails the test on a timeout.
    assertEquals(before + logins.length, server.objectsOf(owner.getEmail()).size());
  }

  private LoginForm form(String user, String pass) {
    LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
    form.user.setText(user);
    form.pass.setText(pass);
    return form;
  }

  private static FillContext context(LoginForm form, String packageName) {
    AssistStructure structure = new AssistStructure(form, true, 0);
    // The component's package is what the service sees as the app asking for a fill.
    structure.setActivityComponent(new ComponentName(packageName, "x.Login"));
    // Request id 1 matches the FillRequest and FillCallback ids below.
    return new FillContext(1, structure, form.user.getAutofillId());
  }

  /** The response the service gives to a fill request of the form, null when it gives none. */
  private FillResponse fill(LoginForm form, String packageName) {
    AtomicReference<FillResponse> answer = new AtomicReference<>();
    FillRequest request = new FillRequest(1, new ArrayList<>(List.of(context(form, packageName))),
        new ArrayList<String>(), null, 0, null, null);
    // The answer is read right after this call, so the helper relies on the service answering
    // before onFillRequest returns; a later answer reads as null.
    service.onFillRequest(request, new CancellationSignal(), new FillCallback(new IFillCallback.Stub() {
      @Override
      public void onCancellable(ICancellationSignal signal) {
      }

      @Override
      public void onSuccess(FillResponse response) {
        answer.set(response);
      }

      @Override
      public void onFailure(int requestId, CharSequence message) {
        // Throwing here turns a fill failure into a test failure.
        throw new AssertionError(message);
      }
    }, 1));
    return answer.get();
  }

  /** The outcome of a save request of the form: "saved", or the failure message. */
  private String save(LoginForm form) throws Exception {
    AtomicReference<String> answer = new AtomicReference<>();
    // SaveCallback's constructor is not public, so it is made accessible to build one.
    java.lang.reflect.Constructor<SaveCallback> make = SaveCallback.class.getDeclaredConstructor(ISaveCallback.class);
    make.setAccessible(true);
    service.onSaveRequest(new SaveRequest(new ArrayList<>(List.of(context(form, BANK))), null, null),
        make.newInstance(new ISaveCallback.Stub() {
          @Override
          public void onSuccess(android.content.IntentSender sender) {
            answer.set("saved");
          }

          @Override
          public void onFailure(CharSequence message) {
            answer.set(message.toString());
          }
        }));
    return answer.get();
  }

  private static List<String> texts(Dataset dataset) {
    List<String> out = new ArrayList<>();
    // Every filled value must be a text value, or this line throws.
    dataset.getFieldValues().forEach(v -> out.add(v.getTextValue().toString()));
    return out;
  }

  @Test
  public void oneMatchFillsTheLoginOfThatApp() {
    User ann = ann(true);
    seed(ann, login(ann, "ann", "pw-1", bankUsage(true)));
    LoginForm form = form("", "");

    FillResponse response = fill(form, BANK);

    assertEquals(1, response.getDatasets().size());
    Dataset dataset = response.getDatasets().get(0);
    // The dataset fills the username field first, then the password field.
    assertEquals(List.of(form.user.getAutofillId(), form.pass.getAutofillId()), dataset.getFieldIds());
    assertEquals(List.of("ann", "pw-1"), texts(dataset));
    FrameLayout parent = new FrameLayout(app);
    TextView row = dataset.getFieldPresentation(0).apply(app, parent).findViewById(R.id.autofill_user_name);
    assertEquals("ann", row.getText().toString());
    assertArrayEquals(new AutofillId[] {form.user.getAutofillId(), form.pass.getAutofillId()},
        response.getSaveInfo().getRequiredIds());
    // With a matched signature the header is the plain one; an unconfirmed one gets the warning
    // layout.
    assertEquals(R.layout.exported_autofill_header, response.getHeader().getLayoutId());
    // Job 7847 is the one scheduled when a signature is unconfirmed; a signed match schedules
    // none.
    assertNull(jobs().getPendingJob(7847));
  }

  @Test
  public void severalMatchesOpenTheChooserWhosePickIsFilled() {
    User ann = ann(true);
    seed(ann, login(ann, "ann", "pw-1", bankUsage(true)), login(ann, "ann.work", "pw-2", bankUsage(true)));

    // With several matches the single dataset carries an authentication intent instead of values.
    Dataset auth = fill(form("", ""), BANK).getDatasets().get(0);
    PendingIntent pending = ((RoboIntentSender) auth.getAuthentication()).getPendingIntent();
    Intent chooser = shadowOf(pending).getSavedIntent();
    assertEquals(AutofillAuthActivity.class.getName(), chooser.getComponent().getClassName());
    AutofillAuthActivity screen = Robolectric.buildActivity(AutofillAuthActivity.class, chooser).setup().get();
    ListView list = screen.findViewById(R.id.list);
    assertEquals(2, list.getAdapter().getCount());
    // The adapter order is not fixed, so the row is picked by its name.
    for (int i = 0; i < 2; i++) {
      android.view.View row = list.getAdapter().getView(i, null, list);
      if (((TextView) row.findViewById(R.id.autofill_user_name)).getText().toString().equals("ann.work")) {
        row.performClick();
      }
    }
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // The chooser hands the picked login back as the authentication result.
    Dataset picked = shadowOf(screen).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
    assertEquals(List.of("ann.work", "pw-2"), texts(picked));
    assertNull(jobs().getPendingJob(7847));

    // A later fill with other matches offers those, not the first chooser's.
    Vault kids = login(ann, "ann.kids", "pw-3", bankUsage(true));
    seed(ann, kids);
    auth = fill(form("", ""), BANK).getDatasets().get(0);
    chooser = shadowOf(((RoboIntentSender) auth.getAuthentication()).getPendingIntent()).getSavedIntent();
    // The new chooser lists all three current matches, not the two from the first.
    assertEquals(3, chooser.getStringArrayListExtra("EXTRA_KEYSET").size());
    // a login gone from the vault meanwhile is not listed
    EntryStore.getInstance(app).removeEntry(kids.getVaultId());
    // The chooser reads the store when it opens, so an entry removed after the intent was built is
    // dropped.
    list = Robolectric.buildActivity(AutofillAuthActivity.class, chooser).setup().get().findViewById(R.id.list);
    assertEquals(2, list.getAdapter().getCount());
  }

  @Test
  public void unconfirmedSignatureIsRecordedOnTheLoginByTheUpdateJob() throws Exception {
    User ann = ann(true);
    Vault unsigned = login(ann, "ann", "pw-1", bankUsage(false));
    seed(ann, unsigned);

    FillResponse response = fill(form("", ""), BANK);
    assertEquals(List.of("ann", "pw-1"), texts(response.getDatasets().get(0)));
    assertEquals(R.layout.exported_autofill_header_warning, response.getHeader().getLayoutId());
    assertNotNull(jobs().getPendingJob(7847));
    // Exactly one work item is enqueued for the one unsigned login.
    assertEquals(1, WorkRecordingJobScheduler.work.size());

    // The settle below waits for the update job's upload to move this time forward.
    long changedAt = server.objectsOf("a@b.example").get(0).changedAt();
    // The recorded work intent is handed to the job service directly.
    Robolectric.buildService(AutofillCredUpdateJobIntentService.class).create().get()
        .onHandleWork(WorkRecordingJobScheduler.work.get(0));
    settle(3000, () -> server.objectsOf("a@b.example").get(0).changedAt() > changedAt);

    // The local copy is dropped and fetched again, so the signature below is read from the
    // server's data.
    EntryStore.getInstance(app).removeEntry(unsigned.getVaultId());
    EntryStore.getInstance(app).fetchEntries(ann, ok -> { });
    settle(3000, () -> EntryStore.getInstance(app).getEntry(unsigned.getVaultId()) != null);
    AppUsage usage = (AppUsage) EntryStore.getInstance(app).getEntry(unsigned.getVaultId()).getItem("credAndroid");
    assertEquals(bankHash, usage.getSignature().getApkSignature());
  }

  @Test
  public void loginSignedWithAnotherCertificateIsNotOffered() {
    User ann = ann(true);
    // A certificate hash that is not bankHash.
    seed(ann, login(ann, "ann", "pw-1", new AppUsage(BANK, "Bank", new ApkSignature("00ff"))));

    // No datasets means the mismatched login is never offered.
    assertNull(fill(form("", ""), BANK).getDatasets());
    assertNull(jobs().getPendingJob(7847));
  }

  @Test
  public void noKeyInRangeOwnAppOrHostWithoutSuffixGetNoLogin() {
    User ann = ann(false);
    seed(ann, login(ann, "ann", "pw-1", bankUsage(true)));
    LoginForm form = form("", "");

    FillResponse response = fill(form, BANK);
    assertNull(response.getDatasets());
    // With no key in range nothing is offered, but the response still asks to save the login.
    assertNotNull(response.getSaveInfo());
    // A fill request from this app itself gets no response at all.
    assertNull(fill(form, app.getPackageName()));

    KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL).setEnabled(true);
    form.user.webDomain = "localhost";
    // The key is in range now, but the form reports a web domain without a suffix; a response
    // still comes back.
    assertNotNull(fill(form, BANK));
  }

  @Test
  public void savedLoginBecomesANewCredentialOfTheKeyOwner() throws Exception {
    User ann = ann(false);
    // Seeding no logins only creates Ann's key bundle.
    seed(ann);

    // Ann's key is stored but not enabled, and the save still succeeds.
    assertEquals("saved", save(form("ann", "s3cret")));

    settle(5000, () -> server.objectsOf("a@b.example").size() == 1);
    assertEquals(1, server.objectsOf("a@b.example").size());
    Vault saved = EntryStore.getInstance(app).getEntry(UUID.fromString(server.objectsOf("a@b.example").get(0).credId()));
    assertEquals("ann", saved.getData().getUsername());
    assertEquals("s3cret", saved.getData().getPassword());
    assertEquals(ann.getId().toString(), saved.getOwnerId());
    AppUsage usage = (AppUsage) saved.getItem("credAndroid");
    assertEquals(BANK, usage.getPackageName());
    assertEquals("Bank", usage.getPrettyName());
    assertEquals(bankHash, usage.getSignature().getApkSignature());
  }

  @Test
  public void saveFailsWithoutKeyOrPassword() throws Exception {
    // With no user or key stored yet, the save fails.
    assertEquals("No Everykeys in range", save(form("ann", "s3cret")));

    ann(false);
    LoginForm form = form("ann", "");
    // A number field holding no text gives no password to save.
    form.pass.setInputType(InputType.TYPE_CLASS_NUMBER);
    assertEquals("No data found to save", save(form));

    // fields that hold no value
    form = form("ann", "s3cret");
    // The username hint keeps the field recognised while it holds no value.
    form.user.setAutofillHints(android.view.View.AUTOFILL_HINT_USERNAME);
    form.user.noValue = true;
    assertEquals("No data found to save", save(form));
    form.user.noValue = false;
    form.pass.noValue = true;
    // Without the hint the password field is known only by its input type, as on older Android.
    form.pass.noHint = true;
    assertEquals("No data found to save", save(form));
  }
}
