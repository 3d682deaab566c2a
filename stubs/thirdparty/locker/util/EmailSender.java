// Stand-in for the app-locker widget library (not served here): its password-reminder mailer. No mail
// server can be reached, so each message is written as a MIME file (.eml) into the app's outbox folder,
// getFilesDir()/outbox, on a worker thread; then ResultState is posted on the default EventBus
// (SUCCCESS once written, FAIL when it could not be).
package thirdparty.locker.util;

import android.content.Context;

import com.obvivik.cleaner.security.applock.model.event.ResultState;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

public final class EmailSender {
    public static final String OUTBOX_DIR = "outbox";
    private static final String SUBJECT = "Your app lock password";

    private EmailSender() {
    }

    /** Sends the PIN in the message text. */
    public static void sendEmail(String to, String password) {
        send(to, "Your app lock password is: " + password, null);
    }

    /** Sends the pattern as an attached picture. */
    public static void sendEmail(String to, File attachment) {
        send(to, "Your app lock pattern is shown in the attached picture.", attachment);
    }

    private static void send(final String to, final String body, final File attachment) {
        final Context context = LockPreferences.appContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultState.ResultCode code = ResultState.ResultCode.FAIL;
                if (context != null && to != null && !to.isEmpty()) {
                    try {
                        writeMessage(context, to, body, attachment);
                        code = ResultState.ResultCode.SUCCCESS;
                    } catch (IOException ignored) {
                    }
                }
                EventBus.getDefault().post(new ResultState(code));
            }
        }, "EmailSender").start();
    }

    private static void writeMessage(Context context, String to, String body, File attachment) throws IOException {
        File outbox = new File(context.getFilesDir(), OUTBOX_DIR);
        if (!outbox.isDirectory() && !outbox.mkdirs()) {
            throw new IOException("cannot create " + outbox);
        }
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
        StringBuilder text = new StringBuilder();
        text.append("To: ").append(to).append("\r\n");
        text.append("Subject: ").append(SUBJECT).append("\r\n");
        text.append("Date: ").append(date).append("\r\n");
        text.append("MIME-Version: 1.0\r\n");
        String boundary = "part-" + System.nanoTime();
        if (attachment == null) {
            text.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n").append(body).append("\r\n");
        } else {
            text.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
            text.append("--").append(boundary).append("\r\n");
            text.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n").append(body).append("\r\n");
            text.append("--").append(boundary).append("\r\n");
            text.append("Content-Type: image/png; name=\"").append(attachment.getName()).append("\"\r\n");
            text.append("Content-Disposition: attachment; filename=\"").append(attachment.getName()).append("\"\r\n");
            text.append("Content-Transfer-Encoding: base64\r\n\r\n");
            text.append(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(attachment.toPath()))).append("\r\n");
            text.append("--").append(boundary).append("--\r\n");
        }
        File message = new File(outbox, System.currentTimeMillis() + ".eml");
        OutputStream out = new FileOutputStream(message);
        try {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
