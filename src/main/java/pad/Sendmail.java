package pad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class Sendmail {

    int ErrorCode;

    String ErrorString;

    /** 
    * Configuration parameters for email
    */
    //SMTP Host
    String Smail_SmtpHost;
    //SMTP Port
    String Smail_SmtpPort;
    //SMTP Username Authentication
    String Smail_SmtpUser;
    //SMTP Password Authentication
    String Smail_SmtpPass;
    //Body mail
    String Smail_bodyemail;
    //Subject email
    String Smail_subject;
    //Sender email
    String Smail_sender;
    //To Addressee
    String Smail_to;
    //To but in a ArrayList
    List Smail_toS = new ArrayList();
    //Cc addressee
    String Smail_cc;
    //Cc but in a ArrayList
    List Smail_ccS = new ArrayList();
    //Bcc addressee
    String Smail_bcc;
    //Bcc but in a ArrayList
    List Smail_bccS = new ArrayList();
    //ReplyTo addressee
    String Smail_replyTo;
    //ReplyTo but in a ArrayList
    List Smail_replyToS = new ArrayList();
    //Send mail in debug mode
    String Smail_debug;
    //MIME 
    String Smail_msgmime;
    //Number of attachment
    int Smail_attnum;
    //Path for attachment
    String Smail_attfile;
    //File name of attachment
    String Smail_attname;
    //MIME of attachment
    String Smail_attmime;
    List Smail_attaches = new ArrayList();

    public static void main(String args[]) {
   
        //Il metodo deve ricevere un parametro
        if (args.length != 1 || args[0].trim().equalsIgnoreCase("")) {
            //il parametro deve contenere il percorso del file con le configurazioni
            printUsage("");
            return;
        }
 
        String inputFile = args[0];       
        //instance class
        Sendmail mailObj = new Sendmail();
        // Parsing the configuration file
        mailObj.parseConfiguration(inputFile);
        // send() runs only if parsing recorded no error, or in debug mode, which sends nothing.
        if (mailObj.getErrorCode() == 0 || "S".equalsIgnoreCase(mailObj.Smail_debug)) {
            mailObj.send();
        }
        // This is printed only if neither parsing nor send() recorded an error.
        if (mailObj.getErrorCode() == 0) {
            System.out.println("Email inviata con successo");
        }
    }

    //the constructor may not to receive parameters
    public Sendmail() {
        // ErrorCode is only reset here. Each later error overwrites the previous one, so
        // getErrorCode reports the last error recorded.
        ErrorCode = 0;
        ErrorString = "";
    }

    // Send email
    public void send() {

        //NOTA Effettuo una prima validazione dei input e tipologie di variabile

        // Mail session properties
        Properties props = new Properties();

        //Imposto il parametro relativo al numero di porta (standard 25) se non presente
        try {
            if(Smail_SmtpPort == null || Integer.parseInt(Smail_SmtpPort) == 0 )
                Smail_SmtpPort = "25";
        } catch (NumberFormatException e) {
            this.ErrorCode = 7;
            this.ErrorString = "Porta SMTP non valida: " + Smail_SmtpPort;
            System.out.println("Errore: " + ErrorString);
            return;
        }

        //Imposto il debug a TRUE se indicato con la lettera S
        if ( Smail_debug != null && Smail_debug.equalsIgnoreCase("S")) {
            //abilito la modalità debug di javamail
            props.put("mail.smtp.debug", "true");            
        }else{
            // Debug is set explicitly to false whenever the flag is not "S".
            props.put("mail.smtp.debug", "false");
        }
        
        //Configuro il server di trasmissione
        props.put("mail.smtp.host", Smail_SmtpHost);
        props.put("mail.smtp.port", Smail_SmtpPort);
        
        //Imposto SMTP Authentication se indicate le credenziali
        if (Smail_SmtpUser != null && Smail_SmtpPass != null && !Smail_SmtpUser.trim().equalsIgnoreCase("") && !Smail_SmtpPass.trim().equalsIgnoreCase("")) {
            props.put("mail.smtp.auth", "true");
            // The user is set only when both user and password are non-blank. The password is
            // supplied through SMTPAuthenticator, not through a property.
            props.put("mail.smtp.user", Smail_SmtpUser);
        }

        //Protocol connection.
        //SSL on port 465
        if (Integer.parseInt(Smail_SmtpPort) == 465) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.socketFactory.port", Smail_SmtpPort);
            props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
            // With fallback false, the connection is not retried without the SSL socket factory.
            props.put("mail.smtp.socketFactory.fallback", "false");
        }
            
        try {
            //Init and configure mail session
            Authenticator auth = new SMTPAuthenticator();
            Session session = Session.getInstance(props, auth);
            //enabled debug   
            if ( Smail_debug != null && Smail_debug.equalsIgnoreCase("S")) {
                session.setDebug(true);
            }else{
                session.setDebug(false);
            }          
            
            // create a message
            MimeMessage msg = new MimeMessage(session);
            
            //Impost mail header
            msg.addHeader("MIME-Version", "1.0");

            //Set sent date with current date
            msg.setSentDate(new Date());

            //set email subject
            msg.setSubject(Smail_subject);

            //set the from address
            msg.setFrom(new InternetAddress(Smail_sender));

            //validation of the Addressee
            if (Smail_toS.size() < 1) {           
                // Only TO is checked. CC or BCC alone do not allow the message to be sent.
                this.ErrorCode = 5;
                this.ErrorString = "Nessun destinatario... a chi devo mandare?";                
                System.out.println("Errore: " + ErrorString);           
                return;
            }
           
            //Add to addresses
           Iterator tmpIterator = Smail_toS.iterator();
            while (tmpIterator.hasNext()) {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress((String)tmpIterator.next()));
            }

            //Validation of the Cc and Add to addressee
            if (Smail_ccS.size() > 0) {
                tmpIterator = Smail_ccS.iterator();
                while (tmpIterator.hasNext()) {
                    msg.addRecipient(Message.RecipientType.CC, new InternetAddress((String)tmpIterator.next()));
                }
            }

            //Validation of the Bcc and Add to addressee  
            if (Smail_bccS.size() > 0) {                
                tmpIterator = Smail_bccS.iterator();
                while (tmpIterator.hasNext()) {
                    msg.addRecipient(Message.RecipientType.BCC, new InternetAddress((String)tmpIterator.next()));
                }
            }

            //Validation of the ReplyTo and Add to addressee 
            if (Smail_replyToS.size() > 0) {                
                tmpIterator = Smail_replyToS.iterator();
                int index = 0; 
                // The array has one slot per reply-to address, filled in list order.
                Address[] addresses = new Address[Smail_replyToS.size()];
                while (tmpIterator.hasNext()) {
                    addresses[index++] = new InternetAddress((String)tmpIterator.next());
                }
                msg.setReplyTo(addresses);
            }        

            //Validation Attachments
            if (Smail_attaches.size() != 0) {
               //Create multipart and add attachment               
               MimeMultipart multipart = new MimeMultipart("mixed");
               //create the message part  
               MimeBodyPart messageBodyPart = new MimeBodyPart();
               //fill message
               messageBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(Smail_bodyemail, Smail_msgmime)));
               // The text body is added first, so it is always the first part of the multipart and
               // attachments follow it.
               multipart.addBodyPart(messageBodyPart);
                //Add attatchments
               tmpIterator = Smail_attaches.iterator();
               String tmpAttach = "";
               String tmpAttachDett[];
               int i = 0;
               //Random number
               Random generator = new Random();
               // nextInt(9999999) yields 0..9999998, so randomIndex is 1..9999999. The Content-ID
               // joins it with i as text, not as a sum: randomIndex 42 and i 3 give "attachId423".
               // One randomIndex per message plus a distinct i keeps each ID unique within the
               // message.
               int randomIndex = generator.nextInt(9999999) + 1;    
               while (tmpIterator.hasNext()) {
                   i++;
                   tmpAttach = (String)tmpIterator.next();
                   //divide data from file name and path                   
                   tmpAttachDett = tmpAttach.split("\ufffd");
                   messageBodyPart = new MimeBodyPart();
                   //file attachment                   
                   DataSource fds = new FileDataSource(tmpAttachDett[1]);
                   messageBodyPart.setDataHandler(new DataHandler(fds));
                   //the MIME-type given for the attachment, if any, replaces the one of the file
                   if (!tmpAttachDett[2].trim().equalsIgnoreCase("")) {
                       messageBodyPart.setHeader("Content-Type", tmpAttachDett[2].trim());
                   }
                   messageBodyPart.setDisposition("attachment");
                   messageBodyPart.setFileName(tmpAttachDett[0]);
                   messageBodyPart.setHeader("Content-ID", "attachId" + randomIndex + i);
                   multipart.addBodyPart(messageBodyPart);
               }
               msg.setContent(multipart);             
            } else { //set the message content without attachment
                msg.setDataHandler(new DataHandler(new ByteArrayDataSource(Smail_bodyemail, Smail_msgmime)));
            }
          
            //allows testing without open end
            if ( Smail_debug != null && Smail_debug.equalsIgnoreCase("S")) {
                //if debug execute without sending mail 
                debugSendMail();
            } else {               
                // send Mail
                Transport.send(msg);
            }
            
        } catch (Exception e) {
            // A failure in building or sending the message is recorded, so getErrorCode reports it.
            this.ErrorCode = 6;
            this.ErrorString = "Errore nella spedizione del messaggio di posta: " + e.getMessage();
            System.out.println("Errore nella spedizione del messaggio di posta");
            e.printStackTrace();
        }                
    }

    // Parsing file configuration
    public void parseConfiguration(String inputFile) {

        FileInputStream fis = null;

        Properties inputProperties = new Properties();
        
        try {
            fis = new FileInputStream(inputFile);
            inputProperties.load(fis);
        } catch (FileNotFoundException e) {
            this.ErrorString = "Configurazione Assente";
            this.ErrorCode = 1;
            System.out.println("Errore: " + ErrorString);            
            return;
        } catch (IOException e) {
            this.ErrorString = "Errore in lettura Configurazione";
            this.ErrorCode = 2;
            System.out.println("Errore: " + ErrorString);           
            return;
        }finally{
             if (fis != null){
                try{
                     fis.close();
                }catch (Exception exp){}
            }             
        }
     
        //Get parameters in the file
        //mandatory and optional parameters, with or without a default value 
        Smail_debug = getParam(inputProperties, "Smail_debug", "N", true);
        // A mandatory key with an empty default only records ErrorCode 3 and returns a blank
        // value. Parsing goes on with the remaining keys.
        Smail_SmtpHost = getParam(inputProperties, "Smail_SmtpHost", "", true);
        Smail_SmtpPort = getParam(inputProperties, "Smail_SmtpPort", "25", true);
        Smail_SmtpUser = getParam(inputProperties, "Smail_SmtpUser", "", false);
        Smail_SmtpPass = getParam(inputProperties, "Smail_SmtpPass", "", false);
        Smail_sender = getParam(inputProperties, "Smail_sender", "", true);
        // The key in the file is Smail_emailto, not Smail_to.
        Smail_to = getParam(inputProperties, "Smail_emailto", "", true);
        // This must follow the assignment above, since it splits Smail_to into Smail_toS.
        parseToAddress();
       
        Smail_replyTo = getParam(inputProperties, "Smail_replyTo", "", false);
        // An empty reply-to prints "Errore..." but records no error code, and nothing is added.
        parseReplyTo();
        Smail_cc = getParam(inputProperties, "Smail_cc", "", false);
        parseCcAddress();
        
        Smail_bcc = getParam(inputProperties, "Smail_bcc", "", false);
        parseBccAddress();

        Smail_bodyemail = getParam(inputProperties, "Smail_bodyemail", "", false);
        parseBodyEmail();
        Smail_subject = getParam(inputProperties, "Smail_subject", "", true);
        // The default MIME type depends on the body, so the body must be read first, including any
        // @file contents. A body of "<p>Hi</p>" defaults to text/html; "Hi" defaults to
        // text/plain.
        Smail_msgmime = getParam(inputProperties, "Smail_msgmime", (Smail_bodyemail.indexOf("</") == -1 ? "text/plain" : "text/html"), true);

        // A non-numeric Smail_attnum throws NumberFormatException out of this method. A value of 0
        // reads the single keys Smail_filepath and so on. A value of n reads Smail_1_filepath
        // through Smail_n_filepath. A negative value reads neither set.
        Smail_attnum = Integer.parseInt(getParam(inputProperties, "Smail_attnum", "0", true));
       
        //Check attachment configuration (attachment number = 0 means single attachment parameters)
        if (Smail_attnum != 0) {
            //There are more attachments and consequently for each one you need to set the following parameters
            for (int i = 1; i <= Smail_attnum; i++) {
                Smail_attfile = getParam(inputProperties, "Smail_" + i + "_filepath", "", false);
                Smail_attname = getParam(inputProperties, "Smail_" + i + "_attname", "", false);
                Smail_attmime = getParam(inputProperties, "Smail_" + i + "_attmime", "", false);
                parseAttachment();
            }
        } else {
             //single attachment configuration               
            Smail_attfile = getParam(inputProperties, "Smail_filepath", "", false);
            Smail_attname = getParam(inputProperties, "Smail_attname", "", false);
            Smail_attmime = getParam(inputProperties, "Smail_attmime", "", false);
            parseAttachment();
        }
    }

    //The to addressee can contains more email for each address separated by comma
    private void parseToAddress() {
        // Only an empty value stops here. Any non-empty value, even without a comma, becomes a
        // single entry.
        if (Smail_to.indexOf(",") == -1 && Smail_to.equalsIgnoreCase("")) {
            System.out.println("Errore...");
            return;
        }

        // Entries are not trimmed, so "a@x, b@y" keeps the leading space on the second address.
        String[] addresses = Smail_to.split(",");

        // A value made only of commas splits to an empty array, because trailing empty strings are
        // dropped: "," gives length 0.
        if (addresses.length == 0) {
            return;
        }

        //set TO 
        for (int i = 0; i < addresses.length; i++) {
            Smail_toS.add(addresses[i]);
        }
    }

    //The replyto addressee can contains more email for each address separated by comma
     private void parseReplyTo() {
        if (Smail_replyTo.indexOf(",") == -1 && Smail_replyTo.equalsIgnoreCase("")) {
            System.out.println("Errore...");
            return;
        }

        //Get email address
        String[] addresses = Smail_replyTo.split(",");

        if (addresses.length == 0) {
            return;
        }

        //set ReplyTo
        for (int i = 0; i < addresses.length; i++) {
            Smail_replyToS.add(addresses[i]);
        }
    }

    //The cc addressee can contains more email for each address separated by comma
    private void parseCcAddress() {
        if (Smail_cc.indexOf(",") == -1 && Smail_cc.equalsIgnoreCase("")) {
            return;
        }

        String[] addresses = Smail_cc.split(",");

        if (addresses.length == 0) {
            return;
        }
        // set ccAddresses
        for (int i = 0; i < addresses.length; i++) {
            Smail_ccS.add(addresses[i]);
        }
    }

    //The bcc addressee can contains more email for each address separated by comma
     private void parseBccAddress() {
        if (Smail_bcc.indexOf(",") == -1 && Smail_bcc.equalsIgnoreCase("")) {
            return;
        }
      
        String[] addresses = Smail_bcc.split(",");
       
        if (addresses.length == 0) {
            return;
        } 

        // set bcc Addresses
        for (int i = 0; i < addresses.length; i++) {
            Smail_bccS.add(addresses[i]);
        }
    }

      /* Take the path and file name of the attachment */
    private void parseAttachment() {              
     
        //parse Attachment is only when the fields are correctly set
        if (!Smail_attfile.equalsIgnoreCase("")) {

            //Check if you have access to the file and therefore if it exists
            File f = new File(Smail_attfile);
            // An inaccessible file records ErrorCode 10 and adds nothing. The return skips the
            // clearing below, but every caller sets all three fields again before the next call.
            if (!f.exists() || !f.canRead()) {
                this.ErrorCode = 10;
                this.ErrorString = "Impossibile accedere all'allegato: " + Smail_attfile;
                System.out.println("Errore: " + ErrorString);               
                return;
            }

            //Take the name of the file  in the case it is not set 
            if (Smail_attname == null || Smail_attname.equalsIgnoreCase("")) {
                // The name defaults to the last path segment: "/tmp/r.pdf" gives "r.pdf".
                Smail_attname = f.getName();
            }
            
             //Leave the MIME-type not specified
             
            if (Smail_attmime == null || Smail_attmime.equalsIgnoreCase("")) {
                Smail_attmime = "";
            }

            //Save attachments to send, separating the various fields with the U+FFFD character
            Smail_attaches.add(Smail_attname + "\ufffd" + Smail_attfile + "\ufffd" + Smail_attmime + " \ufffd");
        }

        // The fields are cleared so a later call cannot reuse the previous attachment's values.
        Smail_attname = "";
        Smail_attfile = "";
        Smail_attmime = "";

    }
   
    //Take email body from TXT file 
    private void parseBodyEmail() {
        
        //checks if the body has the @ at the beginning
        if (Smail_bodyemail.indexOf("@") == 0) {
            //Open and read the text file
            String eol = System.getProperty("line.separator");
            StringBuffer tmpBodyEmail = new StringBuffer();
            FileReader fr = null;
            try {
                    // substring(1) drops the leading "@": "@/tmp/body.txt" opens "/tmp/body.txt".
                    // Every line, including the last, ends with the platform line separator.
                    fr = new FileReader(Smail_bodyemail.substring(1));
                    BufferedReader in = new BufferedReader(fr);
                    String str;
                    while ((str = in.readLine()) != null) {
                        tmpBodyEmail.append(str);
                        tmpBodyEmail.append(eol);
                    }
                    in.close();
                                
                    //Assign the buffer to string
                    Smail_bodyemail = tmpBodyEmail.toString();

            } catch (IOException ex) {
                this.ErrorCode = 11;
                // On a read failure the body keeps its "@path" text and is sent as is.
                this.ErrorString = ex.getMessage();              
                System.out.println("Errore: " + ErrorString);
                
            }finally{
                if (fr != null){
                    try{
                         fr.close();
                    }catch (Exception exp){}
                }         
             }
        }
    }

     //Parameter management with validation
    private String getParam(Properties prop, String varName, String varDefault, boolean isMandatory) {
        
        //defines default return value
        String varOut = "";
       
        try {
            //Get the parameter in the file .cfg
            varOut = prop.getProperty(varName, varDefault);
            //checks whether the parameter is mandatory and consequently data not present
            //if the parameter , if an empty string or is not provided assigning a default value if applicable
            if (isMandatory && varOut.trim().equalsIgnoreCase("")) {
                //report an error if the default value is an empty string
                if (varDefault.trim().equalsIgnoreCase("")) {
                    // The error is recorded but the blank value is still returned. Callers get ""
                    // rather than null.
                    this.ErrorCode = 3;
                    this.ErrorString = varName + " assente nel file di configurazione";                    
                    System.out.println("Errore: " + ErrorString);   
                } else { //otherwise the parameter is set to default
                    // A mandatory value that is whitespace only is replaced by the default. A
                    // non-mandatory value is returned as read, even if blank.
                    varOut = varDefault;
                }
            }
        } catch (Exception e) {
                // ErrorCode 4 is recorded and varOut keeps whatever was assigned before the
                // exception.
                this.ErrorCode = 4;
                this.ErrorString = varName + " assente nel file di configurazione";                        
                System.out.println("Errore: " + ErrorString);             
        }

        return varOut;
    }

    public void setSmtpHost(String parameter) {
        Smail_SmtpHost = parameter;
    }

    public void setSmtpPort(String parameter) {
        Smail_SmtpPort = parameter;
    }

    public void setSmtpUser(String parameter) {
        Smail_SmtpUser = parameter;
    }

    public void setSmtpPass(String parameter) {
        Smail_SmtpPass = parameter;
    }

    //allow a set on body email from JAVA code
    public void setMailBody(String parameter) {
        Smail_bodyemail = parameter;
        // Bodies set from code follow the same rule as the file: a leading "@" loads the text from
        // the named file.
        parseBodyEmail();
    }

    public void setMailSubject(String parameter) {
        Smail_subject = parameter;
    }

    public void setMailSender(String parameter) {
        Smail_sender = parameter;
    }

    //add addressee for sending email
    public void setMailTo(String parameter) {
        if (parameter != null) {
            // Each call adds exactly one entry, without splitting on commas, and keeps entries
            // already parsed from the file.
            Smail_toS.add(parameter);
        }
    }

    //add addressee cc for sending email
    public void setMailCc(String parameter) {
        if (parameter != null) {
            Smail_ccS.add(parameter);
        }
    }

    //add addressee bcc for sending email
    public void setMailBcc(String parameter) {
        if (parameter != null) {
            Smail_bccS.add(parameter);
        }
    }

    //set MIME
    public void setMailMime(String parameter) {
        if (parameter != null) {
            Smail_msgmime = parameter;
        }
    }

    //set a single attachment for sending email  
    public void setMailAttach(String paramFilePath, String paramFileName, String paramFileMime) {
        Smail_attfile = paramFilePath;
        Smail_attname = paramFileName;
        Smail_attmime = paramFileMime;
        // This goes through the same checks as the file configuration, so a blank path adds
        // nothing.
        parseAttachment();
    }

    //set debug
    public void setMailDebug(String parameter) {
        Smail_debug = parameter;
    }
    
    //debug usefull
    public void debugSendMail() {             
        System.out.println(toString());
    }

    //Getter for exception in sending
    public int getErrorCode() {
        return ErrorCode;
    }

    //Getter for exception in sending
    public String getErrorString() {
        return ErrorString;
    }
  
    static void printUsage(String extraMessage) {
        System.out.println("Invalid call:" + extraMessage);
    }

    private class SMTPAuthenticator extends javax.mail.Authenticator {

        public PasswordAuthentication getPasswordAuthentication() {
            // The fields are read when the session asks for credentials, not when the
            // authenticator is created.
            return new PasswordAuthentication(Smail_SmtpUser, Smail_SmtpPass);
        }
    }

    public String toString() {
        // Every field but the password is printed as is. The password shows as "****" or null.
        return  "ErrorCode        : |" + ErrorCode + "|\n" +
                "ErrorString      : |" + ErrorString + "|\n" +
                // Configuration parameters for email
                "Smail_SmtpHost   : |" + Smail_SmtpHost + "|\n" +
                "Smail_SmtpPort   : |" + Smail_SmtpPort + "|\n" +
                "Smail_SmtpUser   : |" + Smail_SmtpUser + "|\n" +
                // the password is masked
                "Smail_SmtpPass   : |" + (Smail_SmtpPass == null ? null : "****") + "|\n" +
                "Smail_bodyemail  : |" + Smail_bodyemail + "|\n" +              
                "Smail_subject    : |" + Smail_subject + "|\n" +
                //Sender email 
                "Smail_sender     : |" + Smail_sender + "|\n" +
                "Smail_replyto    : |" + Smail_replyTo + "|\n" +
                //To Addressee
                "Smail_toS        : |" + Smail_toS + "| Size: " + Smail_toS.size() + "|\n" +                
                //Cc addressee
                "Smail_ccS        : |" + Smail_ccS + "| Size: " + Smail_ccS.size() + "|\n" +
                //Bcc addressee
                "Smail_bccS       : |" + Smail_bccS + "| Size: " + Smail_bccS.size() + "|\n" +
                //Send mail in debug mode
                "Smail_debug      : |" + Smail_debug + "|\n" +
                //MIME 
                "Smail_msgmime    : |" + Smail_msgmime + "|\n" +
                //Number of attachment
                "Smail_attnum     : |" + Smail_attnum + "|\n" +
                "Smail_attaches   : |" + Smail_attaches + "|";
    }
}
