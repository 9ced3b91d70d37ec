/*
 * Collects timestamped log lines in one shared instance, echoes each to standard output and, once
 * set, to a TextArea, and writes the collected lines to a file when save is called. The static
 * writers add fixed eight-character tags, and all of them go through _write. _write does its work
 * on the JavaFX application thread through Platform.runLater, so lines are stored and shown in the
 * order they were posted.
 */
package polygon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

public class LogService {

    private static final LogService INSTANCE = new LogService();
    private static final String LOG_PREFIX = "logs/LOG_";
    /**
     * The list grows for the life of the program; save writes it but never clears it, so each save
     * repeats earlier lines.
     */
    private final ArrayList<String> logStrings = new ArrayList<>();
    //TextArea for output console
    private TextArea textAreaLog;

    private LogService() {

    }
    
    /**
     * Lines written before this is set stay in the list but never appear in the area.
     */
    public static void setOutput(TextArea textAreaLog){
        INSTANCE.textAreaLog=textAreaLog;
    }
    
    public static void write(String message){
        INSTANCE._write(message);
    } 
    
    public static void writeComRequest(String message){
        INSTANCE._write("COM_SEND: "+message);
    }  
    
    public static void writeComAnswer(String message){
        INSTANCE._write("COM_RESV: "+message);
    }  
    
    public static void writeComState(String message){
        INSTANCE._write("COM_STAT: "+message);
    } 
    
    public static void writeDeviceUpdate(String message){
        INSTANCE._write("DEV_UPD : "+message);
    } 
    
    public static void writeDeviceConfirm(String message){
        INSTANCE._write("DEV_ADR : "+message);
    }  
    
    public static void writeDeviceAdd(String message){
        INSTANCE._write("DEV_ADD : "+message);
    } 
    
    public static void writeDeviceDel(String message){
        INSTANCE._write("DEV_DEL : "+message);
    }
    
    public static void save(){
        // Nothing is written when no line has been logged.
        if(INSTANCE.logStrings.isEmpty()){
            return;
        }
        //create formater yyyy.mm.dd-hh_mm_ss
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH_mm_ss");  
        //create now
        LocalDateTime now = LocalDateTime.now();  
        //prepare file
        File f = new File(LOG_PREFIX+dtf.format(now)+".txt");
        // Files.write needs the logs directory to exist; any IOException, including one for a
        // missing directory, is printed and the log is not saved.
        try{
            //write to .txt
            Files.write(f.toPath(), INSTANCE.logStrings);
        }catch(IOException e){
            System.out.print(e);
        }
    }
    
    private void _write(String message){
        // The timestamp is taken when the runnable runs on the FX thread, not when write was
        // called; HH:mm:ss.SSS gives millisecond resolution without a date.
        Platform.runLater(() -> { 
            //create formater for milliseconds
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");  
            //create now
            LocalDateTime now = LocalDateTime.now();  
            //get full string
            String fullStr = dtf.format(now)+" "+message;
            //set to list
            logStrings.add(fullStr);
            //print to Console
            System.out.println(fullStr);
            //print to text
            if(textAreaLog!=null){                
                textAreaLog.appendText(fullStr+"\n");
            }
        });
        
        
    }

    
}
