/*
 * Runs a loop that wakes every minute and, depending on the day of the month and whether the ted
 * directory is empty, either deletes the files in ted or collects data. Collecting means reading a
 * device list from mib.xml, querying each device over SNMP v2c, writing the values to
 * ted/lista.xml and calling MailSend.cfgSendMail with the configured address. A file in ted
 * therefore marks the month's collection as done: days 1–15 collect only while ted is empty, and
 * days 16–31 empty it again. Each SNMPmanager instance holds one target address and its own Snmp
 * session, which start must open before get or getAsString.
 */
package welnoto.SNMPmaneger;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPmanager {

    /**
     * Created by start and null until then, so get throws NullPointerException if start was not
     * called first.
     */
    Snmp snmp = null;
    String address = null;

    /**
     * Constructor
     *
     * @param add target address, e.g. "udp:host/161"
     */
    public SNMPmanager(String add) {
        address = add;
    }

    public static void main(String[] args) throws FileNotFoundException,
            IOException {

        System.out.println("Iniciando com sucesso... " + new Date());
        // Registered before the endless loop so the stop message is printed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));

        // onStart loops forever, so main ends only if an exception escapes it.
        onStart();

    }

    /**
     * Runs every minute: in the second half of the month clears the output
     * directory, in the first half collects the counters once.
     *
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void onStart() throws FileNotFoundException, IOException {

        while (true) {
            try {
                // The sleep comes first, so the first check happens one minute after launch.
                Thread.sleep(60 * 1000);
                System.out.println("Start com sucesso... " + new Date());

                Calendar c = Calendar.getInstance(); 
                int dd = c.get(Calendar.DAY_OF_MONTH);
                                           
                File diretorio = new File("ted");
                // Creates ted if it is absent, since listFiles on a missing directory returns null
                // and the length call would fail.
                diretorio.mkdir();
                int files = diretorio.listFiles().length;             
                
                // Days 16 to 31 empty ted so that the first half of the next month finds it empty
                // and collects again.
                if (dd > 15 && dd < 32) {
                    if(files>0){
                        try {
                        clearFiles();
                        System.out.println("Excluindo com sucesso... " + new Date());
                    } catch (FileNotFoundException ex) {                
                        System.out.println("Excluindo sem sucesso... " + new Date());
                    }
                    } 
                }

                // On days 1 to 15 with ted empty, collect; once lista.xml exists, files is 1 and
                // later passes skip collection until the 16th.
                if (dd < 16 && files < 1) {

                    try {
                        locateXmlMib();

                    } catch (IOException ex) {

                        // After a failed collection any partial output is removed, so the next
                        // minute retries from an empty ted.
                        try {
                            clearFiles();
                            System.out.println("Enviado sem sucesso... " + new Date());
                        } catch (FileNotFoundException ex1) {                  
                            System.out.println("Enviado sem sucesso... " + new Date());
                        }

                    }
                    
                }
                
            } catch (InterruptedException e) {
                // An interrupted sleep only logs, and the loop continues with the next pass.
                System.out.println("Start sem sucesso... " + new Date());

            }
        }
    }

    /**
     * <p>
     * Title: ShutdownHook</p>
     */
    private static class ShutdownHook implements Runnable {

        @Override
        public void run() {
            onStop();
        }

        private void onStop() {
            System.out.println("Stop com sucesso " + new Date());
            System.out.flush();
            // After System.out is closed, nothing more printed to it appears.
            System.out.close();
        }
    }

    public static void clearFiles() throws FileNotFoundException, IOException {

        File diretorio = new File("ted");
        // If ted is missing, isDirectory is false and the call does nothing.
        if (diretorio.isDirectory()) {
            File[] arquivos = diretorio.listFiles();
            for (File aux : arquivos) {
                aux.delete();
            }
        }
    }

    /**
     * Expects mib.xml in the working directory; its root bean must hold a mibs list of beans, each
     * with an ipport.
     */
    public static void locateXmlMib() throws FileNotFoundException, IOException {

        String ipv = "";

        int itPost = 0;
        
        FileReader ler = null;
        try {
            ler = new FileReader("mib.xml");
            System.out.println("Abrindo arquivo xml com sucesso... " + new Date());

        } catch (FileNotFoundException ex) {
            System.out.println("Abrindo arquivo xml sem sucesso... " + new Date() + ex);
            // Rethrown so that onStart's IOException handler clears ted.
            throw ex;
        }
        XStream xstream = new XStream(new DomDriver("UTF-8"));

        xstream.alias("mib", SNMPManagerBean.class);
        // Only the bean class is allowed for deserialization, and the nested mib entries use the
        // same class.
        xstream.allowTypes(new Class[]{SNMPManagerBean.class});
        SNMPManagerBean med = (SNMPManagerBean) xstream.fromXML(ler);
        ler.close();

        XStream xStream = new XStream(new DomDriver("UTF-8"));
        xStream.alias("Medidor", SNMPManagerBean.class);
        
        List lists = new ArrayList();
        for (Iterator it = med.getMibs().iterator(); it.hasNext();) {
            SNMPManagerBean me = (SNMPManagerBean) it.next();
            
            // Builds a UDP target on port 161, e.g. ipport "printer1" gives "udp:printer1/161".
            ipv = "udp:"+me.getIpport()+"/161"; 
            
            SNMPmanager client = new SNMPmanager(ipv);
            client.start();   
            itPost = 0;
            // An empty string means no response arrived, and that is taken as the device being
            // unreachable.
            itPost = client.getAsString(new OID("1.3.6.1.2.1.43.5.1.1.17.1")).length();

            // Each responding device adds three entries in a fixed order, so two devices give six
            // values.
            if (itPost > 0) {   
                
                lists.add(client.getAsString(new OID("1.3.6.1.2.1.25.3.2.1.3.1")));
                lists.add(client.getAsString(new OID("1.3.6.1.2.1.43.5.1.1.17.1")));                
                lists.add(client.getAsString(new OID("1.3.6.1.2.1.43.10.2.1.4.1.1")));
                client.snmp.close();
                
            } else {
                itPost = 0;
                System.out.println("Maquima esta desligada... " + new Date());
                client.snmp.close();
                // Stops at the first silent device; itPost stays 0, so nothing is written or
                // mailed in this pass even if earlier devices answered.
                break;
            }                   
        }

        System.out.println("Lendo xml com sucesso... " + new Date());
        // itPost reflects only the last device queried; with an empty mibs list it stays 0 and
        // nothing is sent.
        if(itPost>0){               
        postXml(med.getCliente(),  lists);
        MailSend.cfgSendMail(med.getEmail());
        }
    }

    /**
     * Wraps the client name, the current time and the collected values in a new bean and writes it
     * as XML to ted/lista.xml, replacing any previous file.
     */
    private static void postXml(String cliente, List lista) throws IOException {

        SNMPManagerBean mbXml = new SNMPManagerBean();
        
        mbXml.setCliente(cliente);      

        // Day/month/year with 24-hour time and seconds.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date();

        mbXml.setData(dateFormat.format(date));
        mbXml.setCount(lista);

        XStream xStream = new XStream(new DomDriver("UTF-8"));
        // Names the root element lista instead of the full class name.
        xStream.alias("lista", SNMPManagerBean.class);

        File fileXml = new File("ted//lista.xml");

        try (FileOutputStream postXml = new FileOutputStream(fileXml)) {
            postXml.write(xStream.toXML(mbXml).getBytes());
            System.out.println("Salvando XML com sucesso... " + new Date());
            postXml.close();
        } catch (IOException e) {
            System.err.println("Salvando XML sem sucesso... " + e.getMessage());
            // Rethrown so that locateXmlMib fails and onStart clears ted.
            throw e;
        }

    }

    /**
     * Opens the UDP transport and starts listening for responses.
     *
     * @throws IOException
     */
    private void start() throws IOException {
        // Must run before get, because the transport has to be listening to receive replies.
        TransportMapping transport
                = new DefaultUdpTransportMapping();
        snmp = new Snmp(transport);

        transport.listen();
    }

    /**
     * Method which takes a single OID and returns the response from the agent
     * as a String.
     *
     * @param oid
     * @return
     * @throws IOException
     */
    public String getAsString(OID oid) throws IOException {

        // Wraps the single OID in an array so that the multi-OID get does the work.
        ResponseEvent event = get(new OID[]{oid});

        if (event.getResponse() != null) {
            // Uses only the first binding's value, rendered as text.
            return (event.getResponse().get(0).getVariable().toString());
        } else {
            // A null response means the request timed out after all retries, and that is reported
            // as an empty string.
            return "";
        }
    }

    /**
     * This method is capable of handling multiple OIDs
     *
     * @param oids
     * @return
     * @throws IOException
     */
    public ResponseEvent get(OID oids[]) throws IOException {

        PDU pdu = new PDU();

        for (OID oid : oids) {
            pdu.add(new VariableBinding(oid));
        }
        pdu.setType(PDU.GET);

        // A null listener makes the call synchronous: it blocks until a reply arrives or the
        // timeout expires.
        ResponseEvent event = snmp.send(pdu, getTarget(), null);

        // On timeout snmp4j returns an event whose response is null, so that case goes to
        // getAsString rather than to the throw below.
        if (event != null) {
            return event;
        }

        throw new RuntimeException("GET timed out");

    }

    /**
     * This method returns a Target, which contains information about where the
     * data should be fetched and how.
     *
     * @return
     */
    private Target getTarget() {

        // Parsed on every call, so the address must keep the transport:host/port form.
        Address targetAddress = GenericAddress.parse(address);
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString("public"));
        target.setAddress(targetAddress);
        // Two retries at 1500 ms each mean a silent device costs about 4.5 s per OID before the
        // empty result.
        target.setRetries(2);
        target.setTimeout(1500);
        target.setVersion(SnmpConstants.version2c);
        return target;

    }

}
