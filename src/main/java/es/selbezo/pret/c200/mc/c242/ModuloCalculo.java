/*
 * Runs the retention calculation service on an XML input and routes its result to an output file
 * or an error file. The input comes either from files named on the command line or from an
 * in-memory string. main parses the /E:, /R:, /S: and optional /I: arguments, configures logging,
 * then calls procesarFicheroXml, which hands the service a temporary copy of the input and deletes
 * that copy and the service's result file afterwards. procesarFicheroXML does the same for a
 * string and reads the result back with fileToString. Failures during processing are logged, not
 * rethrown.
 */
package es.selbezo.pret.c200.mc.c242;

import es.selbezo.pret.c200.c242.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c200.c242.imp.srv.CalculoRetencionesXMLSrvImpl;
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
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Módulo de cálculo.
 * 
 *
 */
public class ModuloCalculo {

    private static final String NO_SE_HA_BORRADO = "No se pudo borrar el fichero: %s";

    /**
     * Constructor vacío.
     */
    private ModuloCalculo() {
        // We don't want any instance
    }

    /**
     * ModuloCalculo
     * 
     * @param ficheroEntrada
     *            fichero de entrada
     * @param ficheroErrores
     *            fichero de errores
     * @param flag
     *            indicador de si se trata o no de una rectificativa
     * @param ficheroSalida
     *            fichero de salida
     */
    public static void procesarFicheroXml(String ficheroEntrada, String ficheroErrores, String flag,
            String ficheroSalida) {

        // Results of an earlier run are removed first, so a stale output or error file cannot
        // survive this call; borrarFichero ignores files that are missing.
        borrarFichero(ficheroErrores);
        borrarFichero(ficheroSalida);

        File f = new File(ficheroEntrada);

        // no existe el fichero
        if (!f.exists()) {
            // A missing input produces an error XML in the errors file rather than an exception;
            // if that file cannot be created either, only a log entry remains.
            try {
                generarErrorEntradaNoExiste(new File(ficheroErrores));
            } catch (FileNotFoundException fnfe) {
                getLogger().severe("Imposible crear fichero de errores.");
            }

            return;
        }

        CalculoRetencionesXMLSrv modulo = null;
        String copiaEntrada = null;
        String pathResultado = null;

        try {

            // The service receives a temp copy (copyOf- prefix, also marked deleteOnExit), not the
            // caller's input file itself.
            copiaEntrada = copyFile(ficheroEntrada, null);

            modulo = new CalculoRetencionesXMLSrvImpl();

            pathResultado = (modulo.procesar(new File(copiaEntrada), null));

            // Routing depends only on the returned path. A path containing SRET counts as a
            // successful result and goes to ficheroSalida, and any other path counts as an error
            // report and goes to ficheroErrores.
            if (pathResultado.contains("SRET")) {
                borrarFichero(ficheroSalida);
                copyFile(pathResultado, ficheroSalida);
            } else {
                borrarFichero(ficheroErrores);
                copyFile(pathResultado, ficheroErrores);
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // Both temporaries are removed whatever happened; the nulls left by an early failure
            // are skipped by borrarFichero.
            borrarFichero(copiaEntrada);
            borrarFichero(pathResultado);
        }

    }

    /**
     * Deletes a file and never throws: null is ignored, and both a missing file and other I/O
     * failures are only logged at FINE.
     */
    private static void borrarFichero(String pathFichero) {
        if (pathFichero == null) {
            return;
        }
        try {
            Files.delete(Paths.get(pathFichero));
        } catch (NoSuchFileException x) {
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero));
        } catch (IOException x) {
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero), x);
        }
    }

    /**
     * ModuloCalculo Procesa una entrada XML con el módulo de cálculo.
     * 
     * @param entradaXML
     *            entrada del módulo de cálculo en formato XML
     * @return contiene el XML resultado del módulo de cálculo
     */
    public static synchronized String procesarFicheroXML(String entradaXML) throws IOException {
        // The method is synchronized, so concurrent callers run the service one at a time. The
        // string is written to a temp file, processed, and the result file is read back; null is
        // returned when the service throws.
        ReadableByteChannel sourceChannel = null;
        FileChannel destChannel = null;
        @SuppressWarnings("squid:S2095")
        CalculoRetencionesXMLSrv mod = null;
        File dest = null;
        String pathResultado = null;

        try {
            // This sits outside the inner try, so a failure to create or write the temp file
            // propagates as IOException instead of being logged.
            dest = File.createTempFile("stringfile-", null);

            var out = new FileOutputStream(dest);
            destChannel = out.getChannel();

            // ISO-8859-1 matches fileToString's decoding; characters outside that charset are
            // written as '?'.
            byte[] bytes = entradaXML.getBytes(StandardCharsets.ISO_8859_1);

            sourceChannel = Channels.newChannel(new ByteArrayInputStream(bytes));

            // Closing here means the bytes are in the file before the service opens it; the second
            // close in finally is then a no-op.
            destChannel.transferFrom(sourceChannel, 0, bytes.length);
            destChannel.close();

            try {
                mod = new CalculoRetencionesXMLSrvImpl();

                pathResultado = (mod.procesar(dest, null));

                // The finally block still runs after this return and deletes the input temp file
                // and the result file once the result has been read.
                return fileToString(pathResultado);

            } catch (Exception e) {
                getLogger().log(Level.SEVERE, e.getMessage(), e);
            }
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }

            if (destChannel != null) {
                destChannel.close();
            }

            if ((dest != null) && !dest.delete()) {
                String absolutePath = dest.getAbsolutePath();
                getLogger().log(Level.SEVERE, () -> "No se pudo borrar el fichero " + absolutePath);
            }

            if (pathResultado != null && !new File(pathResultado).delete()) {
                getLogger().log(Level.SEVERE, NO_SE_HA_BORRADO);
            }
        }

        return null;
    }

    /**
     * Writes a fixed error document with line and position 0; PrintWriter(File) truncates an
     * existing file and throws FileNotFoundException when it cannot create it.
     */
    private static void generarErrorEntradaNoExiste(File errores) throws FileNotFoundException {

        try (PrintWriter writer = new PrintWriter(errores)) {

            writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
            writer.println("<AEATRetencionesError2024>");
            writer.println("<ErrorGeneral>");
            writer.println("<Linea>0</Linea>");
            writer.println("<Posicion>0</Posicion>");
            writer.println("<Descripcion>El fichero de entrada no existe.</Descripcion>");
            writer.println("</ErrorGeneral>");
            writer.println("</AEATRetencionesError2024>");
            writer.flush();
        }

    }

    /**
     * Reads a whole file into memory and decodes it as ISO-8859-1. After each write the 16 KiB
     * buffer is compacted, which keeps any bytes the write left unconsumed. At end of file one
     * more flip and drain loop writes whatever is still buffered.
     */
    private static String fileToString(String path) throws IOException {
        FileChannel sourceChannel = null;
        WritableByteChannel destChannel = null;

        var baos = new ByteArrayOutputStream();

        try {
            File f = new File(path);

            sourceChannel = new FileInputStream(f).getChannel();

            destChannel = Channels.newChannel(baos);

            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

            while (sourceChannel.read(buffer) != -1) {
                buffer.flip();

                destChannel.write(buffer);

                buffer.compact();
            }

            buffer.flip();

            while (buffer.hasRemaining()) {
                destChannel.write(buffer);
            }

            return baos.toString(StandardCharsets.ISO_8859_1);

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
     * Copies origen to destino, or to a new deleteOnExit temp file when destino is null, and
     * returns the path written. An existing destination is truncated by FileOutputStream.
     */
    private static String copyFile(String origen, String destino) throws IOException {

        FileChannel sourceChannel = null;
        FileChannel destChannel = null;

        try {
            File f = new File(origen);

            sourceChannel = new FileInputStream(f).getChannel();

            File dst;

            if (destino == null) {
                dst = File.createTempFile("copyOf-" + f.getName() + "-", null);
                dst.deleteOnExit();
            } else {
                dst = new File(destino);
            }

            destChannel = new FileOutputStream(dst).getChannel();

            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

            return dst.getPath();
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
     * Método main.
     * 
     * @param args
     *            argumentos del programa
     */
    public static void main(String[] args) {
        String fichero;

        configLog();

        AnalizarLineaComandos alc = new AnalizarLineaComandos();

        alc.setParametro("E", true, null, true);
        alc.setParametro("R", true, null, true);
        alc.setParametro("S", true, null, true);
        alc.setParametro("I", false, "null", false);

        try {
            alc.parse(args);

            String errores;
            String flag;
            String salida;

            fichero = alc.getParametro("E");
            errores = alc.getParametro("R");
            flag = "";
            salida = alc.getParametro("S");

            String adicional = alc.getParametro("I");

            // Any /I: value other than null prints the title, period and version from the
            // retenciones bundle before processing.
            if (!"null".equals(adicional)) {
                var bundle = ResourceBundle.getBundle("es/selbezo/pret/c200/mc/c242/retenciones");

                System.out.println(bundle.getString("acercade.titulo") + " " + bundle.getString("acercade.periodo") + " "
                        + bundle.getString("version.mc"));
            }

            procesarFicheroXml(fichero, errores, flag, salida);
        } catch (AnalizarLineaComandoException ex) {
            getLogger().log(Level.SEVERE, "Error en l\u00ednea de comandos", ex);
            System.exit(1);
        }

    }

    /**
     * Método que sirve para configurar el sistema de logging.
     */

    private static void configLog() {

        // Loads logging settings from the classpath, then appends the named jar to the system
        // class loader if it sits in PathTrabajo's working directory. Any failure is logged at
        // INFO and startup continues.
        try {
            LogManager logManager = LogManager.getLogManager();

            var prop = ModuloCalculo.class.getResourceAsStream("/es/selbezo/pret/c200/mc/comun/logging.properties");
            logManager.readConfiguration(prop);
            prop.close();

            // anadimos el jar al classpath
            var f = new File(PathTrabajo.getPathTrabajoSinProtocolo(), "slf4j-jdk14-1.6.1.jar");

            if (f.exists()) {
                addURL(f.toURI().toURL());
            }
        } catch (Exception e) {
            getLogger().log(Level.INFO, "Error, could not add URL to system classloader", e);
        }
    }

    /**
     * Este método añade un nuevo elemento a la variable CLASSPATH.
     * 
     * @param u
     *            URL a partir de la cual se expresa el recurso
     * @throws NoSuchMethodException
     *             en caso de que el método no exista
     * @throws IllegalAccessException
     *             en caso de que no se pueda acceder al método
     * @throws InvocationTargetException
     *             en caso de que el método invocado lance una excepción
     */
    private static void addURL(URL u)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // The cast works only where the system class loader is a URLClassLoader; otherwise the
        // ClassCastException ends up in configLog's catch. The protected addURL is opened by
        // reflection.
        var sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class<URLClassLoader> sysclass = URLClassLoader.class;
        var method = sysclass.getDeclaredMethod("addURL", URL.class);

        method.setAccessible(true);
        method.invoke(sysloader, u);
    }

    /**
     * Looks up the logger by class name on each call; java.util.logging returns the same instance
     * for that name.
     */
    public static Logger getLogger() {
        return Logger.getLogger(ModuloCalculo.class.getName());
    }

}
