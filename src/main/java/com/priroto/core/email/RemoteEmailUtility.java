/*
 * Builds account-verification, login-welcome and general emails and hands each one to a message
 * sender bound to one configured queue, without sending mail itself. Every path ends in
 * publishToQueue, which wraps the fields in an EmailMessage, attaches an optional file id, and
 * logs and swallows any send failure, so callers never see an error. The public senders are marked
 * async, and login welcome mails are triggered by a UserLoggedInEvent.
 */
package com.priroto.core.email;

import com.priroto.core.email.entity.EmailPriority;
import com.priroto.core.email.remote.EmailMessage;
import com.priroto.core.logger.ILogger;
import com.priroto.core.rabbitmq.dto.MessageSender;
import com.priroto.core.user.dto.IUserDto;
import com.priroto.core.security.common.UserLoggedInEvent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class RemoteEmailUtility {

    private final ILogger log = new ILogger(RemoteEmailUtility.class);
    private static final String CLASS_NAME = RemoteEmailUtility.class.getSimpleName();
    /**
     * Base of the verification link; the user's code is appended to it as a code query parameter.
     */
    @Value("${priroto.auth.verify.url}")
    private String authVerifyEndPoint;

    /**
     * Queue(rabbitMQ) name for sending email
     */
    @Value("${rabbitmq.queues[5].name}")
    private String emailQueueName;

    private final MessageSender<EmailMessage> rabbitMQSender;

    public RemoteEmailUtility(MessageSender<EmailMessage> rabbitMQSender){
        this.rabbitMQSender = rabbitMQSender;
    }
    /**
     * Generate email content and queue the verification email for a new account.
     */
    @Async
    public void sendEmailNewAccountCreated(IUserDto user) {
        // A null user only logs and returns, so no mail is queued and the caller is not told.
        if(user == null){
            log.error(CLASS_NAME + ".sendEmailNewAccountCreated()--> user is NULL.");
            return;
        }
        String subject = "[FYA] Warm welcome to Priroto!! Please verify your registration.";
        String content = "You have created a new Account!<br>"
                + "Please click the link below to verify your registration:<br>"
                + "<h3><a href=\"[[URL]]\" target=\"_self\">VERIFY</a></h3>";

        // The link is the configured base plus ?code= and the user's verification code,
        // substituted for the [[URL]] placeholder in the HTML body. The code is inserted as it is,
        // with no URL encoding.
        String verifyURL = authVerifyEndPoint +"?code="+ user.getVerificationCode();
        content = content.replace("[[URL]]", verifyURL);

        // Verification mail is queued as URGENT, while the login welcome below goes out as LOW.
        publishToQueue(EmailPriority.URGENT, user.getUsername(), subject, content, null);
    }

    /**
     * Asynchronous event listener for user logged-in event.
     * Sends a welcome-back "thank you" email.
     *
     * @param event The UserLoggedInEvent containing necessary user details.
     */
    @Async
    @EventListener
    public void handleUserLoggedInEvent(UserLoggedInEvent event) {
        // Calls the method directly on this instance, so the work stays on the async listener's
        // own thread.
        sendEmailUserLoggedIn(event.getUserName());
    }

    /**
     * Queues the "welcome back" email after a login.
     */
    public void sendEmailUserLoggedIn(String userName) {
        // Catches failures outside publishToQueue, since that method already catches its own send
        // errors.
        try {
            String subject = "[FYI] Dear Infuser, Welcome Back :)";
            String message = "Thank you for your continued support in using Infuser's services, Have a great time ahead!!";

            publishToQueue(EmailPriority.LOW, userName, subject, message, null);
        } catch(Exception e){
            log.error(CLASS_NAME + ".sendEmailUserLoggedIn() -> Error handling user logged in event: "
                    + e + " :: User Name = " + userName);
        }
    }

    @Async
    public void sendEmail(EmailPriority priority, String userName, String subject,  String message) {
        publishToQueue(priority, userName, subject, message, null);
    }

    @Async
    public void sendEmail(EmailPriority priority, String userName, String subject,
                          String message, String fileId) {

        publishToQueue(priority, userName, subject, message, fileId);
    }

    /**
     * Publish email message to the RabbitMQ queue
     */
    private void publishToQueue(EmailPriority priority, String userName, String subject,
                                       String message, String fileId) {

        log.debug(CLASS_NAME + ".publishToQueue() userName: " + userName + " :: subject = " + subject);

        try{
            // The file id is set after construction and is null when the message comes from the
            // four-argument overload or the fixed messages.
            EmailMessage eMessage = new EmailMessage(priority, userName, subject, message, null);
            eMessage.setFileId(fileId);
            // Publish the email message to the RabbitMQ queue
            rabbitMQSender.send(eMessage, emailQueueName);
        } catch(Exception e){
            // Failures are logged and dropped. There is no retry, and async callers get nothing
            // back.
            log.error( CLASS_NAME + ".publishToQueue() -> Failed to publish email to queue for user: "
                    + userName + " :: " + e.getMessage());
        }

    }
}
