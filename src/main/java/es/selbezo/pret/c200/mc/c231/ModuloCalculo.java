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
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Modulo de Calculo para el cálculo de las retenciones trimestrales referentes
 * al Modelo - 231.
 */
public class ModuloCalculo {

    /**
     * Constructor.
     */
    private ModuloCalculo() {
        // Constructor vacio
    }

    /**
     * Procesa el fichero de entrada y genera el fichero de salida con las
     * retenciones calculadas por este software y el fichero con el detalle de
     * errores en las retenciones, si se produjeron, en cuyo caso el fichero de
     * salida no debe utilizarse.
     *
     * @param ficheroEntrada nombre del fichero de entrada
     * @param ficheroErrores nombre del fichero en el que se generarán los
     * errores, si se produjeron
     * @param flag no se utiliza
     * @param ficheroSalida nombre del fichero de salida
     */
    public static void procesarFicheroXml(final String ficheroEntrada, final String ficheroErrores, final String flag, final String ficheroSalida) {
        // Both outputs are deleted first, so a result left by an earlier run cannot be mistaken
        // for this run's.
        borrarFichero(ficheroErrores);
        borrarFichero(ficheroSalida);

        File file = new File(ficheroEntrada);
        if (!file.exists()) {
            //El fichero de entrada no existe
            try {
                // The service is never called in this case. If the errors file cannot be opened
                // either, only a log line remains.
                generarErrorEntradaNoExiste(new File(ficheroErrores));
            } catch (FileNotFoundException e) {
                getLogger().severe("Imposible crear fichero de errores.");
            }
            return;
        }

        CalculoRetencionesXMLSrv modulo = null;
        String copiaEntrada = null;
        String pathResultado = null;

        try {

            //Se hace copia del fichero de entrada y se pasa la copia al software de cálculo.
            copiaEntrada = copyFile(ficheroEntrada, null);

            //Creamos la implementación correspondiente al servicio XML
            modulo = new CalculoRetencionesXMLSrvImpl();
            // If procesar throws, pathResultado stays null and the finally block skips it.
            pathResultado = modulo.procesar(new File(copiaEntrada), null);

            //Se trata de un fichero de salida válido?
            if (pathResultado.contains("SRET")) {
                borrarFichero(ficheroSalida);
                copyFile(pathResultado, ficheroSalida);
            } else {
                borrarFichero(ficheroErrores);
                copyFile(pathResultado, ficheroErrores);
            }
        } catch (Exception e) {
            // Any failure is only logged and the method returns normally, so callers get no
            // exception.
            getLogger().log(Level.SEVERE, e.getMessage(), e);
        } finally {
            //Si en algún momento se generó una copia del fichero de entrada/salida procederemos
            //a borrarlo.
            borrarFichero(copiaEntrada);
            // Both paths may still be null here, and borrarFichero skips null.
            borrarFichero(pathResultado);
        }

    }

    private static final String NO_SE_HA_BORRADO = "No se pudo borrar el fichero: %s";

    /**
     * Borra el fichero indicado, si existe.
     *
     * @param pathFichero ruta del fichero a borrar
     */
    private static void borrarFichero(final String pathFichero) {
        if (pathFichero == null) {
            return;
        }
        try {
            // A missing file raises NoSuchFileException. That case and every other delete failure
            // are logged at FINE only, so cleanup never interrupts processing.
            Files.delete(Paths.get(pathFichero));
        } catch (NoSuchFileException x) {
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero));
        } catch (IOException e) {
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero), e);
        }
    }

    /**
     * Dado un String con el contenido de un XML devolvemos un nuevo String con
     * el resultado del proceso del mismo, es decir el fichero de entrada con
     * las retenciones calculadas por el software.
     *
     * @param entradaXML String con el contenido del XML que queremos procesar
     *
     * @return String con el fichero generado tras el procesado.
     *
     * @throws java.io.IOException
     */
    public static synchronized String procesarFicheroXML(final String entradaXML) throws IOException {
        // The method is synchronized on the class, so concurrent calls to it run one at a time.
        // procesarFicheroXml is not synchronized and is not blocked by it.
        ReadableByteChannel sourceChannel = null;
        FileChannel destChannel = null;

        //Fichero temporal de entrada.
        File dest = null;

        //Contenido de vuelta del fichero generado.
        String s = null;

        //Ruta del fichero de resultados
        String pathResultado = null;

        //Iniciamos el proceso de paso de String a Fichero Temporal.
        try {
            //Indicamos el fichero temporal, este se borrará tras finalizar el proceso.
            dest = File.createTempFile("stringfile-", null);
            //Generamos un canal para volcar el contenido al nuevo fichero temporal.
            destChannel = new FileOutputStream(dest).getChannel();

            // The text is encoded as ISO-8859-1, and fileToString decodes with the same charset.
            // Characters outside that set are replaced when encoded. An empty string gives a
            // zero-length file.
            byte[] bytesEntrada = entradaXML.getBytes("ISO-8859-1");
            sourceChannel = Channels.newChannel(new ByteArrayInputStream(bytesEntrada));

            //Volcado de contenido de string a fichero.
            destChannel.transferFrom(sourceChannel, 0, bytesEntrada.length);
            //Cerrado del canal, importante para asegurar el volcado.
            destChannel.close();

            // Failures inside this block leave s null but do not end the method early, so finally
            // runs and null is returned. Failures before this block propagate as IOException.
            try {
                //Creamos la implementación correspondiente al servicio XML
                CalculoRetencionesXMLSrv mod = new CalculoRetencionesXMLSrvImpl();
                //Capturamos el resultado
                pathResultado = mod.procesar(dest, null);
                // The result is read into memory before finally deletes the result file.
                s = fileToString(pathResultado);
            } catch (Exception e) {
                //En el caso de que se produzca algún error en el cálculo de las retenciones
                //se registra el error y se devuelve null.
                getLogger().log(Level.SEVERE, e.getMessage(), e);
            }

        } finally {

            //Cerramos el canal de lectura
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            //Cerramos el canal de volcado a fichero
            if (destChannel != null) {
                // The channel was already closed after the transfer, so this second close has no
                // effect.
                destChannel.close();
            }
            // File.delete reports failure by returning false. The message is built lazily through
            // the Supplier, only when SEVERE is loggable.
            if (dest != null && !dest.delete()) {
                // The path is held in an effectively final local so that the lambda can capture
                // it.
                String path = dest.getAbsolutePath();
                getLogger().log(Level.SEVERE,
                        () -> (new StringBuilder()).append("No se pudo borrar el fichero ").append(path).toString());

            }
            if (pathResultado != null && !new File(pathResultado).delete()) {
                //Si por algún problema no ha podido borrarse lo dejamos trazado.
                getLogger().log(Level.SEVERE, String.format(NO_SE_HA_BORRADO, pathResultado));
            }
        }

        //Y lo devolveremos el resultado del procesado.
        return s;
    }

    /**
     * Genera un fichero de errores indicando que el fichero con las retenciones
     * de la Renta a procesar no existe.
     *
     * @param errores fichero donde se genera el error
     * @throws java.io.FileNotFoundException
     */
    private static void generarErrorEntradaNoExiste(File errores) throws FileNotFoundException {
        // Opening the PrintWriter creates or truncates the file. Linea and Posicion are fixed at 0
        // because nothing was read.
        try (PrintWriter pw = new PrintWriter(errores)) {
            pw.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
            pw.println("<AEATRetencionesError2023>");
            pw.println("<ErrorGeneral>");
            pw.println("<Linea>0</Linea>");
            pw.println("<Posicion>0</Posicion>");
            pw.println("<Descripcion>El fichero de entrada no existe.</Descripcion>");
            pw.println("</ErrorGeneral>");
            pw.println("</AEATRetencionesError2023>");
            pw.flush();
        }
    }

    /**
     * Permite transformar un fichero de texto a un objeto String en Java.
     *
     * @param origen fichero de texto que deseamos transformar.
     *
     * @return contenido del los valores del teto del fichero.
     *
     * @throws java.io.IOException
     */
    private static String fileToString(final String origen) throws IOException {
        //Definimos los canales de escritura y lectura
        FileChannel sourceChannel = null;
        // The whole file is loaded into memory before it is returned.
        WritableByteChannel destChannel = null;
        //Definimos el stream de transformacion
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            File source = new File(origen);
            sourceChannel = new FileInputStream(source).getChannel();
            destChannel = Channels.newChannel(baos);
            // 16384 bytes is a 16 KiB direct buffer.
            int BUFFER_SIZE = 16384;
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

            // compact keeps any bytes a partial write did not take, so they go out on the next
            // pass.
            while (sourceChannel.read(buffer) != -1) {
                buffer.flip();
                destChannel.write(buffer);
                buffer.compact();
            }
            // After end of file the buffer can still hold leftover bytes, which are drained here.
            buffer.flip();
            while (buffer.hasRemaining()) {
                destChannel.write(buffer);
            }

            // ISO-8859-1 maps each of the 256 byte values to one character, so decoding never
            // fails.
            return baos.toString("ISO-8859-1");

        } finally {

            //Cerramos los canales de escritura y lectura
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }

        }

    }

    /**
     * Copia un fichero en el path indicado por destino.<br /><br /> Este metodo
     * puede utilizarse para copiar una version del fichero de entrada, y generar
     * la copia del fichero de salida.<br /><br />
     * <i>(IMPORTANTE)
     * Ademas, el proceso que llame a este metodo, <b>debe borrar estas copias
     * cuando dejen de ser necesarias</b>.
     *
     * @param origen
     * <br />es el path al fichero que deseamos copiar.
     *
     * @param destino
     * <br />ruta donde se copiara el fichero. <br /><b>Si inicializamos a null
     * se generará un fichero temporal.</b>
     *
     * @return path al fichero copia creado.
     *
     * @throws java.io.IOException
     */
    private static String copyFile(final String origen, final String destino) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try {
            File source = new File(origen);
            sourceChannel = new FileInputStream(source).getChannel();

            File dest;

            if (destino == null) {
                // The name is "copyOf-<source name>-…" plus the default ".tmp" suffix, because the
                // suffix argument is null.
                dest = File.createTempFile("copyOf-" + source.getName() + "-", null);
                // This removes the copy at normal JVM exit if the caller's own delete is never
                // reached.
                dest.deleteOnExit();
            } else {
                dest = new File(destino);
            }

            // FileOutputStream creates destino or truncates it if it already exists.
            destChannel = new FileOutputStream(dest).getChannel();
            // A single transfer of the source size as measured now. Bytes appended to the source
            // later are not copied.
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

    /**
     * Main invocado desde la consola.
     *
     * @param args Parámetros recibidos desde la consola.
     */
    public static void main(final String[] args) {

        configLog();
        AnalizarLineaComandos alc = new AnalizarLineaComandos();
        alc.setParametro("E", true, null, true);//Nombre Fichero XML Entrada
        alc.setParametro("R", true, null, true);//Nombre Fichero Errores de retenciones
        alc.setParametro("S", true, null, true);//Nombre Fichero Salida
        // The default is the text "null", and the check below compares against that literal, not
        // against a null reference.
        alc.setParametro("I", false, "null", false);//Información adicional (-I)
        String fichero = null;
        try {
            alc.parse(args);
            fichero = alc.getParametro("E");
            String errores = alc.getParametro("R");
            // procesarFicheroXml does not use flag, so an empty string is passed.
            String flag = "";
            String salida = alc.getParametro("S");

            //Si se pide información adicional se muestra la versión del módulo.
            String adicional = alc.getParametro("I");
            if (!"null".equals(adicional)) {
                ResourceBundle bundle = ResourceBundle.getBundle("es/selbezo/pret/c200/mc/c231/retenciones");
                System.out.println(bundle.getString("acercade.titulo") + " "
                        + bundle.getString("acercade.periodo") + " "
                        + bundle.getString("version.mc"));
            }

            procesarFicheroXml(fichero, errores, flag, salida);
        } catch (AnalizarLineaComandoException ex) {
            getLogger().log(Level.SEVERE, "Error en línea de comandos", ex);
            // Only command-line errors give exit status 1. Processing failures are just logged,
            // and main returns normally.
            System.exit(1);
        }

    }
 
    /**
     * Carga la configuración de log y añade al classloader del sistema el jar
     * de slf4j del directorio de trabajo, si existe.
     */
    private static void configLog() {
        try {
            LogManager logManager = LogManager.getLogManager();
            InputStream prop = ModuloCalculo.class.getResourceAsStream("/es/selbezo/pret/c200/mc/comun/logging.properties");
            // readConfiguration resets logging to the bundled properties. It runs first in main so
            // every later record follows it.
            logManager.readConfiguration(prop);
            prop.close();
            // The jar is looked up in the working directory and added only if present. Otherwise
            // nothing is changed.
            File file = new File(PathTrabajo.getPathTrabajoSinProtocolo(), "slf4j-jdk14-1.6.1.jar");
			if (file.exists()) {
                addURL(file.toURI().toURL());
            }
        } catch (Exception e) {
            // Any failure here is logged at INFO and execution continues with the current logging
            // setup.
            getLogger().log(Level.INFO, "Error, could not add URL to system classloader", e);
        }
    }
    
    /**
     * Añade la URL indicada al classloader del sistema mediante reflexión.
     *
     * @param u URL a añadir
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException 
     */
    private static void addURL(URL u) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // The cast succeeds only when the system class loader is a URLClassLoader. Otherwise the
        // ClassCastException is caught in configLog.
        URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();               
        Class<URLClassLoader> sysclass = URLClassLoader.class;    
        Method method = sysclass.getDeclaredMethod("addURL", new Class[]{URL.class});       
        // URLClassLoader.addURL is protected, so it has to be made accessible before it can be
        // invoked from here.
        method.setAccessible(true);   
        method.invoke(sysloader, u);     
    }
    
    public static Logger getLogger() {
        return Logger.getLogger(ModuloCalculo.class.getName());
    }

}
