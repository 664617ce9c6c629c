package welnoto.SNMPmaneger;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs in target/work. Printers are the snmpsim stand-ins on 127.0.0.2 and 127.0.0.3; mail goes
 * to GreenMail on port 3025.
 */
class SNMPmanagerTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", "smtp"));

    private static final Path LISTA = Path.of("ted", "lista.xml");

    @BeforeEach
    void pasta() throws IOException {
        Files.createDirectories(Path.of("ted"));
        // With the old list gone, finding lista.xml after a run proves that run wrote it.
        Files.deleteIfExists(LISTA);
        mailProperties(3025);
    }

    /**
     * MailSend reads this file from the working directory, so a test can redirect sending by
     * rewriting it.
     */
    private static void mailProperties(int port) throws IOException {
        Files.writeString(Path.of("mail.properties"),
                "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + port + "\nmail.from=teste@example.com\n");
    }

    private static void mibXml(String... ips) throws IOException {
        StringBuilder mibs = new StringBuilder();
        for (String ip : ips) {
            mibs.append("<mib><ipport>").append(ip).append("</ipport></mib>");
        }
        Files.writeString(Path.of("mib.xml"), "<mib><email>contadores@example.com</email>"
                + "<cliente>Cliente Teste</cliente><mibs>" + mibs + "</mibs></mib>");
    }

    @Test
    void coletaGravaListaEEnviaPorEmail() throws Exception {
        mibXml("127.0.0.2", "127.0.0.3");
        SNMPmanager.locateXmlMib();

        String lista = Files.readString(LISTA);
        assertTrue(lista.contains("<cliente>Cliente Teste</cliente>"), lista);
        // Three string values per printer, in the order the addresses appear in mib.xml.
        assertEquals(List.of("Impressora Laser A", "SERIAL-A1001", "12345",
                "Impressora Laser B", "SERIAL-B2002", "67890"),
                Pattern.compile("<string>(.*?)</string>").matcher(lista).results().map(r -> r.group(1)).toList());

        MimeMessage[] recebidas = greenMail.getReceivedMessages();
        assertEquals(1, recebidas.length);
        assertEquals("contadores@example.com", recebidas[0].getAllRecipients()[0].toString());
        MimeMultipart partes = (MimeMultipart) recebidas[0].getContent();
        // Part 0 is the text body and part 1 is the attached file.
        assertEquals("lista.xml", partes.getBodyPart(1).getFileName());
        // SMTP carries text lines with CRLF.
        assertEquals(lista, new String(partes.getBodyPart(1).getInputStream().readAllBytes()).replace("\r\n", "\n"));
    }

    @Test
    void impressoraDesligadaNaoGravaNemEnvia() throws Exception {
        mibXml("127.0.0.2", "127.0.0.9");
        long antes = transportes();
        SNMPmanager.locateXmlMib();

        assertFalse(Files.exists(LISTA));
        assertEquals(0, greenMail.getReceivedMessages().length);
        // Both printers' UDP transports are closed again.
        assertEquals(antes, transportes());
    }

    /**
     * Counts live threads whose names start with DefaultUDPTransportMapping, the UDP listener
     * threads the SNMP transports run.
     */
    private static long transportes() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("DefaultUDPTransportMapping")).count();
    }

    @Test
    void envioSemServidorLancaIOException() throws Exception {
        mibXml("127.0.0.2");
        // Nothing listens on 3026, so sending fails and the test expects the IOException to come
        // out of locateXmlMib.
        mailProperties(3026);

        assertThrows(IOException.class, SNMPmanager::locateXmlMib);
    }

    /** Waits for the service's first pass, one minute after start. */
    @Test
    void servicoSemTedCriaAPastaESegue() throws Exception {
        mibXml();
        SNMPmanager.clearFiles();
        // With ted gone, the test checks that onStart creates the folder again.
        Files.delete(Path.of("ted"));
        Method onStart = SNMPmanager.class.getDeclaredMethod("onStart");
        onStart.setAccessible(true);
        Thread servico = new Thread(() -> {
            try {
                onStart.invoke(null);
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        });
        // As a daemon, the thread, which is meant to keep running, does not hold the JVM open.
        servico.setDaemon(true);
        servico.start();
        // Waits 62 seconds, just past the first pass, and then checks that the service is still
        // running.
        servico.join(62 * 1000);

        assertTrue(servico.isAlive());
        assertTrue(new File("ted").isDirectory());
    }

    @Test
    void clearFilesEsvaziaTed() throws Exception {
        Files.writeString(LISTA, "<lista/>");
        SNMPmanager.clearFiles();

        assertEquals(0, new File("ted").listFiles().length);
    }
}
