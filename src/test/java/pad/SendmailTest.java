/*
 * Exercises Sendmail against an in-memory GreenMail SMTP server, either through main with a
 * generated configuration file or through setters followed by send. The cfg helper writes a
 * mail.cfg into the temporary folder. It prefills host, port, sender, one recipient and subject,
 * then appends each test's own lines. run swaps System.out so the text main prints can be checked,
 * and restores it afterwards. The tests check delivery counts, headers, MIME parts, debug output
 * and the numeric codes returned by getErrorCode.
 */
package pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

public class SendmailTest {

    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainSendsOneMailToEveryRecipientWithHeadersBodyAndAttachments() throws Exception {
        // The body is passed as "@" plus a path, so the text comes from this file and not from the
        // configuration value itself.
        File body = write("body.txt", "Ciao\nmondo\n");
        File pdf = write("r.pdf", "%PDF-1.4");
        File notes = write("notes.txt", "note");
        // Attachments are numbered 1 to Smail_attnum. The second one gives no name or MIME type,
        // and the test expects the file's own name and text/plain for it.
        run(cfg("Smail_emailto=a@test.org,b@test.org", "Smail_cc=c@test.org", "Smail_bcc=d@test.org",
                "Smail_replyTo=r1@test.org,r2@test.org", "Smail_bodyemail=@" + body, "Smail_attnum=2",
                "Smail_1_filepath=" + pdf, "Smail_1_attname=report.pdf", "Smail_1_attmime=application/pdf",
                "Smail_2_filepath=" + notes));

        // Two To addresses, one Cc and one Bcc yield four deliveries, and each mailbox must hold
        // exactly one copy.
        assertEquals(4, greenMail.getReceivedMessages().length);
        for (String rcpt : new String[] {"a@test.org", "b@test.org", "c@test.org", "d@test.org"}) {
            GreenMailUser user = greenMail.getManagers().getUserManager().getUserByEmail(rcpt);
            assertEquals(rcpt, 1, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
        }
        MimeMessage msg = greenMail.getReceivedMessages()[0];
        assertEquals("Oggetto", msg.getSubject());
        assertEquals("a@test.org, b@test.org", InternetAddress.toString(msg.getRecipients(Message.RecipientType.TO)));
        assertEquals("c@test.org", InternetAddress.toString(msg.getRecipients(Message.RecipientType.CC)));
        // The Bcc recipient got a copy, but the header must not appear in what was delivered.
        assertNull(msg.getHeader("Bcc"));
        assertEquals("r1@test.org, r2@test.org", InternetAddress.toString(msg.getReplyTo()));

        MimeMultipart parts = (MimeMultipart) msg.getContent();
        assertEquals(3, parts.getCount());
        // Line ends are normalised to CRLF before comparing, because the body's LF endings may
        // reach the server as either LF or CRLF.
        assertEquals("Ciao\r\nmondo\r\n", parts.getBodyPart(0).getContent().toString().replaceAll("\r?\n", "\r\n"));
        assertAttachment(parts.getBodyPart(1), "report.pdf", "application/pdf");
        assertAttachment(parts.getBodyPart(2), "notes.txt", "text/plain");
    }

    @Test
    public void debugPrintsTheConfigurationWithTheMaskedPasswordAndSendsNothing() throws Exception {
        String out = run(cfg("Smail_debug=S", "Smail_SmtpUser=user", "Smail_SmtpPass=secret"));
        // Each key is padded to a fixed width and its value is wrapped in bars; the password must
        // appear only as four stars.
        assertTrue(out, out.contains("Smail_SmtpPass   : |****|"));
        assertTrue(out, out.contains("Smail_toS        : |[a@test.org]| Size: 1|"));
        assertFalse(out, out.contains("secret"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void mainWithoutArgumentPrintsTheUsage() {
        // With no configuration path, main is expected to print the usage text rather than fail.
        assertTrue(run().startsWith("Invalid call:"));
    }

    @Test
    public void settersAndSendDeliverAMailFromCode() throws Exception {
        Sendmail mail = new Sendmail();
        mail.setSmtpHost(greenMail.getSmtp().getBindTo());
        mail.setSmtpPort(String.valueOf(greenMail.getSmtp().getPort()));
        mail.setMailSender("me@test.org");
        mail.setMailTo("a@test.org");
        mail.setMailSubject("Dal codice");
        mail.setMailBody("Perch\u00e9 no");
        mail.setMailMime("text/plain");
        mail.send();

        assertEquals(0, mail.getErrorCode());
        MimeMessage msg = greenMail.getReceivedMessagesForDomain("a@test.org")[0];
        assertEquals("Dal codice", msg.getSubject());
        assertEquals("Perch\u00e9 no", msg.getContent());
    }

    @Test
    public void smtpAuthenticationLogsInAsTheConfiguredUser() throws Exception {
        // The server account logs in as "user", so the first run with the wrong password must
        // deliver nothing.
        greenMail.setUser("user@test.org", "user", "secret");
        run(cfg("Smail_SmtpUser=user", "Smail_SmtpPass=wrong"));
        assertEquals(0, greenMail.getReceivedMessages().length);
        run(cfg("Smail_SmtpUser=user", "Smail_SmtpPass=secret"));
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    public void parsingAndSendingRecordTheirErrorCodes() throws Exception {
        // Parsing codes: 1 for a missing configuration file, 3 for an empty sender, 10 for a
        // missing attachment file and 11 for a missing body file.
        assertEquals(1, parse(new File(tmp.getRoot(), "none.cfg").getPath()).getErrorCode());
        assertEquals(3, parse(cfg("Smail_sender=")).getErrorCode());
        assertEquals(10, parse(cfg("Smail_filepath=" + new File(tmp.getRoot(), "none.pdf"))).getErrorCode());
        assertEquals(11, parse(cfg("Smail_bodyemail=@" + new File(tmp.getRoot(), "none.txt"))).getErrorCode());

        Sendmail noRecipient = parse(cfg("Smail_emailto="));
        noRecipient.send();
        // Codes 5 and 6 for an empty or malformed recipient are only set by send, not by parsing.
        assertEquals(5, noRecipient.getErrorCode());
        Sendmail badAddress = parse(cfg("Smail_emailto=a@@test.org"));
        badAddress.send();
        assertEquals(6, badAddress.getErrorCode());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void mainSendsNothingAndReportsNoSuccessAfterAnError() throws Exception {
        // "successo" is the text main prints after a delivery; neither an empty subject nor a bad
        // address may produce it.
        assertFalse(run(cfg("Smail_subject=")).contains("successo"));
        assertFalse(run(cfg("Smail_emailto=a@@test.org")).contains("successo"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void bodyMimeDefaultsToHtmlOnlyWhenTheBodyHoldsAClosingTag() throws Exception {
        // "</p>" is a closing tag, so this body becomes text/html; "Ciao <b>" holds only an
        // opening tag and stays text/plain.
        run(cfg("Smail_bodyemail=<p>Ciao</p>"));
        run(cfg("Smail_bodyemail=Ciao <b>"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertTrue(received[0].getContentType().startsWith("text/html"));
        assertTrue(received[1].getContentType().startsWith("text/plain"));
    }

    private static void assertAttachment(BodyPart part, String name, String mime) throws Exception {
        assertEquals(name, part.getFileName());
        // The type must be followed by ";" and parameters, so a bare prefix such as "text/plainx"
        // does not pass.
        assertTrue(part.getContentType(), part.getContentType().startsWith(mime + ";"));
    }

    private Sendmail parse(String cfgPath) {
        Sendmail mail = new Sendmail();
        mail.parseConfiguration(cfgPath);
        return mail;
    }

    private String cfg(String... lines) throws IOException {
        // Every call writes the same mail.cfg, so each run must read its file before the next cfg
        // call overwrites it.
        StringBuilder text = new StringBuilder("Smail_SmtpHost=" + greenMail.getSmtp().getBindTo()
                + "\nSmail_SmtpPort=" + greenMail.getSmtp().getPort()
                + "\nSmail_sender=me@test.org\nSmail_emailto=a@test.org\nSmail_subject=Oggetto\n");
        for (String line : lines) {
            text.append(line).append('\n');
        }
        return write("mail.cfg", text.toString()).getPath();
    }

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            Sendmail.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
