package welnoto.SNMPmaneger;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class MailSend {

    /**
     * Mails ted/lista.xml to the given address, through the server that
     * mail.properties names (mail.smtp.host, mail.smtp.port, mail.from).
     *
     * @param email address read from mib.xml
     * @throws IOException when mail.properties cannot be read or the message
     * is not sent
     */
    public static void cfgSendMail(String email) throws IOException {

        Properties props = new Properties();
        try (FileReader ler = new FileReader("mail.properties")) {
            props.load(ler);
        }

        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            // With no argument the sender is taken from mail.from.
            msg.setFrom();
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
            msg.setSubject("Contadores das impressoras");
            msg.setSentDate(new Date());

            MimeBodyPart texto = new MimeBodyPart();
            texto.setText("Segue em anexo a lista de contadores.");
            MimeBodyPart anexo = new MimeBodyPart();
            anexo.attachFile(new File("ted/lista.xml"));
            msg.setContent(new MimeMultipart(texto, anexo));

            Transport.send(msg);
            System.out.println("Enviando email com sucesso... " + new Date());
        } catch (MessagingException ex) {
            throw new IOException(ex);
        }
    }
}
