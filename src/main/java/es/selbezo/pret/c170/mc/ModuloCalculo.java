package es.selbezo.pret.c170.mc;

import es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c170.imp.srv.CalculoRetencionesXMLSrvImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Entry point for running the calculation module from the command line or from code.
 */
public class ModuloCalculo {
	
	private static Logger logger = null;

    private ModuloCalculo() {
        // Constructor privado
    }
        
    /**
     * Procesa el fichero de entrada con sentencias XML representando
     * retenciones y lo lleva a cabo ejecutando el Módulo de Cálculo
     * del plugin.
     * El resultado se vuelca al fichero de salida o, si se han producido errores,
     * al fichero de errores.
     * Si se produce alguna excepción, esta no se eleva.  Se registra en el fichero de log.
     * @param fichero Nombre del fichero con información de retención
     * a procesar.
     * @param errores Fichero de errores del proceso.
     * @param flag no se utiliza.
     * @param salida Fichero resultado del proceso.
     */
    public static void procesarFicheroXml(String fichero, String errores, String flag, String salida) {
    	// Indicamos que se llama desde el modulo de calculo
    	System.setProperty("mc", "true");
    	
        if (logger == null) {
        	logger = LoggerFactory.getLogger(ModuloCalculo.class);
        }
        
        // Borramos ficheros
        new File(errores).delete();
        new File(salida).delete();

        
        // Comprobar si el fichero existe
        if(!new File(fichero).exists()) {
        	try {
        		// A missing input produces a fixed error document with line and position 0, and no
        		// processing is done.
        		generarErrorEntradaNoExiste(new File(errores));
        	}
        	catch(FileNotFoundException e) {
        		logger.error("Imposible crear fichero de errores.");
        	}
        }
        else {   
	        CalculoRetencionesXMLSrv mod = null; 
	        String copiaEntrada = null;
	        String pathResultado = null;
	        try {
	            // Processing works on a temporary copy, and both the copy and the result file are
	            // deleted in the finally block.
	            copiaEntrada = copyFile(fichero, null);
	            mod = new CalculoRetencionesXMLSrvImpl();
	            pathResultado = mod.procesar(new File(copiaEntrada));
	
	            // A result path containing SRET is treated as the output file. Anything else is
	            // copied to the error file.
	            if(pathResultado.contains("SRET")) {
	            	new File(salida).delete();
	            	copyFile(pathResultado, salida);
	            }
	            else {
	            	new File(errores).delete();
	            	copyFile(pathResultado, errores);	            	
	            }
	        }
	        catch (Exception e) {
	            logger.error(e.getMessage(), e);
	        }
	        finally {
	            if (copiaEntrada != null) {
	                new File(copiaEntrada).delete();
	            }
	            if (pathResultado != null) {
	            	new File(pathResultado).delete();
	            }
	        }
        }        
        
    } // procesarFicheroXml
    
    
/**
 * Metodo que recibe un String con las retenciones y lo lleva a cabo ejecutando el 
 * Modulo de Calculo del Plugin.
 * @param entradaXML String con sentencias XML representando
 * 				retenciones a procesar.
 * @return String con informacion validada en formato XML (o errores si se producen).
 */
    public static String procesarFicheroXML(String entradaXML) throws SAXException, IOException {
        // Indicamos que se llama desde el modulo de calculo
		System.setProperty("mc", "true");
		
		if (logger == null) {
			  logger = LoggerFactory.getLogger(ModuloCalculo.class);
		}
	    ReadableByteChannel sourceChannel = null; 
        FileChannel destChannel = null;
        CalculoRetencionesXMLSrv mod = null;
        File dest = null;
        String pathResultado = null;
        String resultado;

        try {
            dest = File.createTempFile("stringfile-", null);
        	destChannel = new FileOutputStream(dest).getChannel();
        	// The text is written as ISO-8859-1 bytes, and the result is read back with the same
        	// charset. Characters outside ISO-8859-1 do not survive the round trip.
        	byte[] bytesEntrada = entradaXML.getBytes(StandardCharsets.ISO_8859_1);
            sourceChannel = Channels.newChannel(new ByteArrayInputStream(bytesEntrada));
            destChannel.transferFrom(sourceChannel, 0, bytesEntrada.length);
        			
            try {
                mod = new CalculoRetencionesXMLSrvImpl();
                pathResultado = mod.procesar(dest);
                resultado = fileToString(pathResultado);
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Any processing failure is logged, and the caller gets null instead of an
                // exception.
                return null;
            }
            
        }
        finally {
        	sourceChannel.close();
            destChannel.close();
            if (dest != null) {
            	dest.delete();
            }
            if (pathResultado != null) {
            	new File(pathResultado).delete();
            }
        }
			
        return resultado;
    }
    
    /**
     * Genera un mensaje de error en caso de que el fichero de entrada
     * no exista en disco.
     * @param errores Fichero de errores al que se hace 
     * referencia.
     */
    private static void generarErrorEntradaNoExiste(File errores) throws FileNotFoundException {
		PrintWriter writer = new PrintWriter(errores);
		writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
		writer.println("<AEATRetencionesError2017>");
		writer.println("<ErrorGeneral>");
		writer.println("<Linea>0</Linea>");
		writer.println("<Posicion>0</Posicion>");
		writer.println("<Descripcion>El fichero de entrada no existe.</Descripcion>");
		writer.println("</ErrorGeneral>");
		writer.println("</AEATRetencionesError2017>");
		writer.flush();
		writer.close();
    }
    
/**
 * Metodo que copia el contenido completo de un fichero en un String.
 * @param origen Ruta del fichero de texto a convertir en String.
 * @return String contenido completo del fichero origen.
 */
    private static String fileToString(String origen) throws IOException {
        FileChannel sourceChannel = null; 
        WritableByteChannel destChannel = null;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 

        try {
            File source = new File(origen);
        	sourceChannel = new FileInputStream(source).getChannel();
        	destChannel = Channels.newChannel(baos); 
            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

            // compact keeps any bytes the write left unsent. After end of file the buffer is
            // flipped and drained, so no tail is lost.
            while (sourceChannel.read(buffer) != -1) {
                buffer.flip();
                destChannel.write(buffer);
                buffer.compact();
            }

            buffer.flip();

            while (buffer.hasRemaining()) {
                destChannel.write(buffer);
            }
            return baos.toString("ISO-8859-1");
        }
        finally {
            sourceChannel.close();
            destChannel.close();
        }
	}
	
/**
 * Copia el contenido completo de un fichero en otro.
 * @param origen Ruta del fichero de texto a copiar.
 * @param destino Ruta del fichero de texto destino, o null para usar un fichero temporal.
 * @return String path del fichero destino.
 */
    private static String copyFile(String origen, String destino) throws IOException {
        FileChannel sourceChannel = null; 
        FileChannel destChannel = null;

        try {
            File source = new File(origen);
            sourceChannel = new FileInputStream(source).getChannel();
            
            File dest; 
            if (destino == null) {
            	// With no destination, a temp copy named after the source is created and marked
            	// for deletion when the JVM exits.
            	dest = File.createTempFile("copyOf-" + source.getName() + "-", null);
            	dest.deleteOnExit();
            }
            else {
            	dest = new File(destino);
            }
            
            destChannel = new FileOutputStream(dest).getChannel();
            // A single transferFrom of the full source size is used to copy the file.
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            return dest.getPath();
        }
        finally {
            sourceChannel.close();
            destChannel.close();
        }
    }
    
    public static void main(String[] args) throws FileNotFoundException, IOException {
        // Indicamos que se llama desde el modulo de calculo
    	System.setProperty("mc", "true");
    	
        configLog();
        
        logger = LoggerFactory.getLogger(ModuloCalculo.class);

        // Se analiza la línea de comandos
        AnalizarLineaComandos alc = new AnalizarLineaComandos();

        // E, R and S are mandatory and unique, so the input, error and output paths must all
        // differ. An example is /E:in.xml /R:err.xml /S:out.xml.
        alc.setParametro("E",true,null,true);
        alc.setParametro("R",true,null,true);
        alc.setParametro("S",true,null,true);
        // The default is the literal text "null", so leaving out /I: skips the banner. Any /I:
        // value prints it.
        alc.setParametro("I",false,"null",false);
        
        String fichero = null; 
        try {
            alc.parse(args);
            fichero = alc.getParametro("E");
            String errores = alc.getParametro("R");
            String flag = ""; 
            String salida = alc.getParametro("S");
            String adicional = alc.getParametro("I");
            if(!adicional.equals("null")){
  			  ResourceBundle bundle = ResourceBundle.getBundle("es/selbezo/pret/c170/mc/retenciones");
  			  System.out.println(bundle.getString("acercade.titulo") + " " + bundle.getString("version.mc"));
  			}
            procesarFicheroXml(fichero, errores, flag, salida);

        }
        catch(AnalizarLineaComandoException ex) {
            logger.error("Error en línea de comandos", ex);
            // Command-line errors end the process with exit code 1. Processing errors are only
            // logged.
            System.exit(1);		//Ha habido error		
        }
    }

    private static void configLog() {
        try {
            LogManager logManager = LogManager.getLogManager(); 
            // Any failure here, including a missing resource, is ignored, and the default logging
            // settings stay in place.
            InputStream prop = ModuloCalculo.class.getResourceAsStream("/es/selbezo/pret/rd15/julio/recursos/logging.properties");

            logManager.readConfiguration(prop);
            prop.close();
            
            File file = new File(PathTrabajo.getPathTrabajoSinProtocolo(), "slf4j-jdk14-1.6.1.jar");
            if(file.exists()) {
            	addURL(file.toURI().toURL());    
            }
        }
        catch(Exception e) { }
    }

    private static void addURL(URL u) throws IOException {
        // The cast only holds where the system class loader is a URLClassLoader. Otherwise the
        // ClassCastException reaches configLog, which ignores it.
        URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();

        Class<URLClassLoader> sysclass = URLClassLoader.class;

        try {
            Method method = sysclass.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(sysloader, u);
        }
        catch (Throwable t) {
            t.printStackTrace();
            throw new IOException("Error, could not add URL to system classloader");
        }
    }

} // ModuloCalculo
