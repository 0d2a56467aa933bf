package es.selbezo.pret.c200.mc.c231;

import es.selbezo.pret.c200.c231.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c200.c231.imp.srv.CalculoRetencionesXMLSrvImpl;
import es.selbezo.pret.c200.mc.comun.AnalizarLineaComandoException;
import es.selbezo.pret.c200.mc.comun.AnalizarLineaComandos;
import es.selbezo.pret.c200.mc.comun.PathTrabajo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * @ingroup Tier0_FicherosCalculo
 * @defgroup CalculoRetFichXml Calculo de las retenciones de un conjunto de registros en un archivo XML y el resultado se vuelca
 *           sobre otro archivo XML.
 */
public class ModuloCalculo {

    private static final String NO_SE_HA_BORRADO = "No se pudo borrar el fichero: %s";

    private ModuloCalculo() {

    }

    /**
     * @ingroup CalculoRetFichXml
     *          <p>
     *          Clase que permite realizar los cálculos de retenciones de un conjunto de registros de un fichero XML, y cuyo
     *          resultado es volcado sobre otro fichero XML.
     *          <p>
     *          <p>
     *          Esta clase hace posible mediante un llamada ejecutar el cálculo de las retenciones de un fichero xml,
     *          devolviendo otro fichero xml con el resultado de la operación.
     *          </p>
     * 
     * @param ficheroEntrada
     *          Ruta al fichero que contiene los registros a procesar
     * @param ficheroErrores
     *          Ruta donde se volcaran los errores.
     * @param flag
     *          No utilizado.
     * @param ficheroSalida
     *          Ruta donde se volcara el resultado del cálculo de retención de cada registro
     *          </p>
     */
    public static void procesarFicheroXml(String ficheroEntrada,
            String ficheroErrores, String flag, String ficheroSalida) {

        // Both targets are cleared first so that whichever of them exists after the run came from
        // this run. Missing files are fine because borrarFichero only logs them.
        borrarFichero(ficheroErrores);
        borrarFichero(ficheroSalida);
        
        // If the input is missing, a fixed error document is written to the error file and the
        // service is never called, so no output file exists afterwards.
        File file = new File(ficheroEntrada);
        if (!file.exists()) {
            try {
                generarErrorEntradaNoExiste(new File(ficheroErrores));
            } catch (FileNotFoundException e) {
                getLogger().severe("Imposible crear fichero de errores.");
            }
            return;
        }

        // Se trabaja sobre una copia del fichero original de entrada.
        CalculoRetencionesXMLSrv modulo = null;
        String copiaEntrada = null;
        String pathResultado = null;
        try {
            // The service works on a temporary copy and never on the original path. The copy is
            // deleted in finally, with deleteOnExit as a fallback.
            copiaEntrada = copyFile(ficheroEntrada, null);
            modulo = new CalculoRetencionesXMLSrvImpl();
            pathResultado = modulo.procesar(new File(copiaEntrada), null);

            // Según el nombre del fichero resultado, se vuelca en el fichero de salida o en el de errores.
            if (pathResultado.contains("SRET")) {
                // Si el contenido que se tiene es para la salida, entonces se borra el fichero de salida y se copia el nuevo
                // fichero
                borrarFichero(ficheroSalida);
                // A result path containing "SRET" is copied to the output file and any other path
                // to the error file, so only one of them is written here.
                copyFile(pathResultado, ficheroSalida);
            } else {
                // En otro caso, se pretende escribir para el fichero de errores. Se borra el fichero de errores y se vuelca el
                // nuevo contenido.
                borrarFichero(ficheroErrores);
                copyFile(pathResultado, ficheroErrores);
            }
        } catch (Exception e) {
            // Every failure, including a null result path reaching contains, is only logged. The
            // caller sees it only as missing output.
            getLogger().log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // Either path may still be null if the failure came before its assignment.
            if (copiaEntrada != null) {
                borrarFichero(copiaEntrada);
            }
            if (pathResultado != null) {
                borrarFichero(pathResultado);
            }
        }
    }

    /**
     * Borra un fichero, en caso de que no se pueda, muestra un error por log.
     * 
     * @param pathFichero
     *          ruta del fichero a borrar.
     */
    private static void borrarFichero(String pathFichero) {
        try {
            // NoSuchFileException and other IOExceptions are logged at FINE, so deleting an absent
            // file is a quiet no-op.
            java.nio.file.Files.delete(java.nio.file.Paths.get(pathFichero));
        } catch (java.nio.file.NoSuchFileException e) {   
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero));
        } catch (IOException e) {
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero), e);
        }
       
    }

    /**
     * @ingroup CalculoRetFichAscii
     * 
     *          <p>
     *          Metodo que permite realizar los cálculos de retenciones de un conjunto de registros especificados en formato XML.
     *          </p>
     * 
     * @param entradaXML
     *          String conteniendo los datos XML con los registros a calcular.
     * 
     * @return El contenido del fichero resultado, o null si falla el cálculo.
     * @throws IOException
     *           En caso de un error de I/O.
     *           </p>
     */
    public static synchronized String procesarFicheroXML(String entradaXML) throws IOException {

        // Synchronized on this class, whose lock is separate from the other ModuloCalculo's, so
        // calls to each run one at a time.
        ReadableByteChannel sourceChannel = null;
        java.nio.channels.FileChannel destChannel = null;
        CalculoRetencionesXMLSrv mod = null;
        File dest = null;
        String pathResultado = null;
        try {
            dest = File.createTempFile("stringfile-", null);
            destChannel = new FileOutputStream(dest).getChannel();
            // The string is always written as UTF-8, whatever encoding its XML declaration names.
            final byte[] bytesEntrada = entradaXML.getBytes("utf-8");
            sourceChannel = Channels.newChannel(new ByteArrayInputStream(bytesEntrada));
            destChannel.transferFrom(sourceChannel, 0, bytesEntrada.length);
            // Closed before procesar so the complete input is on disk. Closing again in finally
            // has no effect.
            destChannel.close();
            
            try {
                mod = new CalculoRetencionesXMLSrvImpl();
                pathResultado = mod.procesar(dest, null);
                return fileToString(pathResultado);
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, e.getMessage(), e);
                // Failures inside the calculation give null, while IOExceptions from writing the
                // temporary input propagate.
                return null;
            }
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
            if (dest != null && !dest.delete()) {
                // Copied into a local so the lambda captures an effectively final value. The
                // message is only built when SEVERE is enabled.
                String path = dest.getAbsolutePath();
                getLogger().log(Level.SEVERE, ()-> "No se pudo borrar el fichero "
                        + path);
            }
            // The result file is deleted after fileToString has read it, even when the calculation
            // failed.
            if (pathResultado != null && !new File(pathResultado).delete()) {
                getLogger().log(Level.SEVERE, String.format(NO_SE_HA_BORRADO, pathResultado));
            }
        }
    }

    /**
     * @ingroup CalculoRetFichXml
     * 
     *          Genera el fichero de errores para un fichero de entrada que no existe.
     * 
     * @param err
     *          El fichero de errores.
     * @throws FileNotFoundException
     */
    private static void generarErrorEntradaNoExiste(File err)
            throws FileNotFoundException {
        // Line and position are 0 because the error concerns the whole input. The writer is closed
        // even if writing stops part way.
        try (PrintWriter writer = new PrintWriter(err)) {
            writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
            writer.println("<AEATRetencionesError2023>");
            writer.println("<ErrorGeneral>");
            writer.println("<Linea>0</Linea>");
            writer.println("<Posicion>0</Posicion>");
            writer.println("<Descripcion>El fichero de entrada no existe.</Descripcion>");
            writer.println("</ErrorGeneral>");
            writer.println("</AEATRetencionesError2023>");
            writer.flush();
        } 
    }

    /**
     * Pasa un fichero a un string mediante nio.
     * 
     * @param origen
     *          La ruta del fichero origen.
     * @return El texto del fichero.
     * @throws IOException
     *           En caso de un error de entrada/salida.
     */
    private static String fileToString(String origen) throws IOException {

        java.nio.channels.FileChannel sourceChannel = null;
        WritableByteChannel destChannel = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        try {
            final File source = new File(origen);

            sourceChannel = new FileInputStream(source).getChannel();
            destChannel = java.nio.channels.Channels.newChannel(baos);

            // 16 KiB buffer (16384 bytes). Flip before writing and compact after, so bytes a
            // partial write left behind stay for the next round.
            ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 16);
            while (sourceChannel.read(buffer) != -1) {
                buffer.flip();
                destChannel.write(buffer);
                buffer.compact();
            }
            // Drains what the last compact left in the buffer after end of file.
            buffer.flip();
            while (buffer.hasRemaining()) {
                destChannel.write(buffer);
            }
            
            // Decoded with the platform default charset.
            return baos.toString();
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    /**
     * Copia un fichero origen a un fichero destino mediante nio, devuelvo la ruta del fichero resultado.
     * 
     * @param origen
     *          La ruta del fichero origen.
     * @param destino
     *          La ruta del fichero destino.
     * @throws IOException
     *           En caso de un error de entrada/salida.
     * @return La ruta del fichero copiado.
     */
    private static String copyFile(String origen, String destino) throws IOException {

        java.nio.channels.FileChannel sourceChannel = null;
        java.nio.channels.FileChannel destChannel = null;
        try {
            final File source = new File(origen);
            File dest;
            
            sourceChannel = new FileInputStream(source).getChannel();
            
            if (destino == null) {
                // The "copyOf-" + name + "-" prefix always satisfies the three character minimum
                // of createTempFile.
                dest = File.createTempFile("copyOf-" + source.getName() + "-", null);
                // Según documentación:
                // A new pathname designating the newly-created empty file.
                // A file on file systems that require special handling of delete-on-close
                // will not be returned
                dest.deleteOnExit();
            } else {
                // An existing file at destino is truncated and overwritten.
                dest = new File(destino);
            }
            
            destChannel = new FileOutputStream(dest).getChannel();
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

            return dest.getPath();
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    public static void main(String[] args) {

        configLog();

        AnalizarLineaComandos alc = new AnalizarLineaComandos();

        alc.setParametro("E", true, null, true);
        alc.setParametro("R", true, null, true);
        alc.setParametro("S", true, null, true);
        // "I" defaults to the literal text "null", which the check below compares against.
        alc.setParametro("I", false, "null", false);
        String fichero = null;
        try {
            alc.parse(args);

            fichero = alc.getParametro("E");
            String errores = alc.getParametro("R");
            // Always empty. procesarFicheroXml ignores it.
            String flag = "";
            String salida = alc.getParametro("S");
            
            // Si se indica el parámetro I, se muestra por pantalla título, periodo y versión.
            String adicional = alc.getParametro("I");
            if (!"null".equals(adicional)) {
                ResourceBundle bundle = ResourceBundle.getBundle("es/selbezo/pret/c200/mc/c231/retenciones");
                System.out.println(bundle.getString("acercade.titulo")+" "+bundle.getString("acercade.periodo")+" "+bundle.getString("version.mc"));
            }
            procesarFicheroXml(fichero, errores, flag, salida);
        } catch (AnalizarLineaComandoException ex) {
            getLogger().log(Level.SEVERE, "Error en línea de comandos", ex);
            // Exit code 1 only for command line errors. Processing failures are only logged.
            System.exit(1);
        }
    }
    
    /**
     * Configura el sistema de logs para la herramienta de modelos de cálculo.
     */
    private static void configLog() {
    	InputStream prop = ModuloCalculo.class.getResourceAsStream("/es/selbezo/pret/c200/mc/comun/logging.properties");
        // CHECKSTYLE:OFF ignoring bellow rules
        try {
            // Read first so every later message uses this configuration.
            LogManager.getLogManager().readConfiguration(prop);
            prop.close();

            // Si el jar slf4j-jdk14-1.6.1.jar está en el directorio de trabajo,
            // se añade al classloader del sistema.
            File file = new File(PathTrabajo.getPathTrabajoSinProtocolo()
                    , "slf4j-jdk14-1.6.1.jar");
            if (file.exists()) {
                // Any failure adding the jar is caught below and logged at INFO, and startup
                // continues.
                addURL(file.toURI().toURL());
            }
        } catch (Exception e) {
            getLogger().log(Level.INFO,
                    "Error, could not add URL to system classloader", e);
        }
        // CHECKSTYLE:ON
    }

    

    /**
     * Alista un jar dentro del classoader
     * @param u URL
     * @throws java.lang.NoSuchMethodException La excepcion capturada
     * @throws java.lang.IllegalAccessException La excepcion capturada
     * @throws java.lang.reflect.InvocationTargetException La excepcion capturada
     */
    private static void addURL(URL u) throws NoSuchMethodException,
        IllegalAccessException, InvocationTargetException  {

        URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class<URLClassLoader> sysclass = URLClassLoader.class;
        Method method = sysclass.getDeclaredMethod("addURL", URL.class);
        // addURL is protected, so reflective access must be enabled before invoking it.
        method.setAccessible(true);
        method.invoke(sysloader, u);
    }
    
    public static Logger getLogger() {
        return Logger.getLogger(ModuloCalculo.class.getName());
    }

}
