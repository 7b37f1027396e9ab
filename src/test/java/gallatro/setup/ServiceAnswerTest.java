package gallatro.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import gallatro.stubs.GallatroService;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each answer of the gallatro service gives step 5's status, registerCode and the result. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ServiceAnswerTest extends WizardTest {
	/**
	 * PASSWORD holds XML and form special characters, so a row sending it passes only if the app
	 * escapes it in the SOAP request. MAC is DEVICE_BSSID with dashes; owner() upper-cases it, so
	 * only the separators matter.
	 */
	static final String LOGIN="user@example.com", PASSWORD="p&<>\"'w", MAC="AA-BB-CC-0D-0E-0F";

	@Parameters(name="{0}")
	public static Collection<Object[]> answers() {
		// Each row holds: name, owner registered before the run or null, password sent, expected
		// step-5 text, registerCode, result code and exit button text.
		return Arrays.asList(new Object[][] {
			{"registered now", null, PASSWORD, R.string.registered, 0, Activity.RESULT_OK, "OK"},
			{"already registered", LOGIN, PASSWORD, R.string.already_registered, 3, Activity.RESULT_OK, "OK"},
			{"wrong password", null, "wrong", R.string.authorization_error, -1, Activity.RESULT_FIRST_USER, "Close"},
			{"another owner", "other@example.com", PASSWORD, R.string.another_owner, -4, Activity.RESULT_FIRST_USER, "Close"},
		});
	}

	private final GallatroService service=new GallatroService(LOGIN, PASSWORD, "other@example.com", "other");
	private final String owner, password, exitText;
	private final int status, registerCode, resultCode;

	public ServiceAnswerTest(String name, String owner, String password, int status, int registerCode, int resultCode, String exitText) {
		this.owner=owner;
		this.password=password;
		this.status=status;
		this.registerCode=registerCode;
		this.resultCode=resultCode;
		this.exitText=exitText;
	}

	@Test
	public void theAnswerGivesStatusRegisterCodeAndResult() throws Exception {
		serveService(service);
		// The pre-registration must itself give 0: LOGIN pairs with PASSWORD, and the other login
		// with its own password.
		if(owner!=null) assertEquals(0, service.addDevice(owner, owner.equals(LOGIN) ? PASSWORD : "other", MAC));
		runWizard(LOGIN, password);
		assertEquals(activity.getString(status), status(R.id.step5));
		assertEquals(registerCode, resultRegisterCode());
		// Only a fresh registration, with no prior owner and code 0, makes LOGIN the owner.
		// Otherwise the owner stays as it was, which is null after the wrong password.
		assertEquals(owner==null && registerCode==0 ? LOGIN : owner, service.owner(MAC));
		assertEquals(resultCode, shadowOf(activity).getResultCode());
		assertEquals(exitText, ((Button) activity.findViewById(R.id.global_exit)).getText().toString());
	}
}
