/*
 * Checks how the wizard ends when registration goes wrong or the user leaves early. runWizard
 * drives every step with a login, and whether serveService was called decides what the service's
 * HTTPS path answers. The exit tests press the global exit button at two points and then check the
 * result code and registerCode, and that the wizard thread stops.
 */
package gallatro.setup;

import static gallatro.setup.ServiceAnswerTest.LOGIN;
import static gallatro.setup.ServiceAnswerTest.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import gallatro.stubs.DeviceStandIn;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** No answer or a partial answer from the service; leaving while the wizard runs. */
public class RegisterTest extends WizardTest {
	@Test
	public void noAnswerFromTheServiceIsACommunicationError() throws Exception {
		// No service handler is added, so the TLS server has no context for the service path and
		// answers 404. The test expects that to count as a communication error, giving -11 and
		// RESULT_FIRST_USER.
		runWizard(LOGIN, PASSWORD);
		assertEquals(activity.getString(R.string.server_communication_error), status(R.id.step5));
		assertEquals(-11, resultRegisterCode());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
	}

	@Test
	public void anAnswerWithOnlyANegativeResultGivesThatCode() throws Exception {
		serveService(exchange -> {
			// The answer has a result but no error element, and the negative result alone must
			// become registerCode and pick the other-owner text.
			byte[] answer=("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+"<AddDeviceResponse xmlns=\"http://tempuri.org/\"><AddDeviceResult><result>-4</result></AddDeviceResult></AddDeviceResponse>"
					+"</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		runWizard(LOGIN, PASSWORD);
		assertEquals(activity.getString(R.string.another_owner), status(R.id.step5));
		assertEquals(-4, resultRegisterCode());
	}

	@Test
	public void exitWhileTheWizardWaitsCancelsIt() {
		startWithDeviceInRange(new Intent().putExtra("login", LOGIN).putExtra("password", PASSWORD));
		waitFor("device list", () -> shown(R.id.select_wifi));
		// Holding the wizard's lock keeps it from going on until the result is read
		synchronized(field("sync")) {
			activity.findViewById(R.id.global_exit).performClick();
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
			assertEquals(-10, resultRegisterCode());
		}
		// Once the lock is released, the wizard thread must still see the cancel and stop within
		// waitFor's 30 seconds.
		assertTrue(activity.isFinishing());
		waitFor("wizard end", this::wizardEnded);
	}

	@Test
	public void exitAtTheHomePasswordPromptEndsTheWizard() throws Exception {
		// Only the survey is served, so no form could be posted; the test leaves at the first home
		// password prompt.
		serve(new DeviceStandIn(HOME_NET), "/wclient.asp");
		startWithDeviceInRange(new Intent());
		joinDevice();
		tap("HomeNet");
		waitFor("password prompt", () -> shown(R.id.enter_password));
		activity.findViewById(R.id.global_exit).performClick();
		waitFor("wizard end", this::wizardEnded);
	}
}
