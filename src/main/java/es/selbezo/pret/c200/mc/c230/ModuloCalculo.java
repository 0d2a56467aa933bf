/*
 * Computes withholdings from an XML input, either from command-line paths or from an XML string
 * held in memory. main loads logging settings and may add a jar from the working path to the
 * system class loader, then parses -E, -R, -S and -I and calls procesarFicheroXml. That method
 * deletes both output paths and writes a fixed error document, with root AEATRetencionesError2023,
 * when the input is missing. Otherwise it runs CalculoRetencionesXMLSrvImpl on a temporary copy
 * and sends the result to the output path if the result path contains "SRET", or to the error path
 * if not. procesarFicheroXML(String) writes the string to a temporary file, runs the same service
 * and returns the result as ISO-8859-1 text, deleting its files afterwards.
 */
package es.selbezo.pret.c200.mc.c230;

import es.selbezo.pret.c200.c230.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c200.c230.imp.srv.CalculoRetencionesXMLSrvImpl;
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
 * Clase principal del módulo de cálculo, punto de entrada. Este módulo de
 * cálculo está pensado como una cápsula totalmente autocontenida y aislada en
 * si misma con la única intención de hacer los cálculos de las retenciones.
 * Recibe como entrada un fichero xml que contenga las retenciones.
 *
 * Entradas y salidas: Ficheros, XML de entrada y diseño de registro de
 * salida.
 *
 */
public class ModuloCalculo {

    /**
     * Message template whose %s is filled with the path of a file that could not be deleted.
     */
    private static final String NO_SE_HA_BORRADO = "No se pudo borrar el fichero: %s";

    private ModuloCalculo() {
    }

    /**
     * Procesa el fichero indicado. El fichero de entrada debe ser un fichero XML.
     * El resultado se copia al fichero de salida o, si contiene errores, al
     * fichero de errores.
     *
     * @param ficheroEntrada Fichero XML a leer.
     * @param ficheroErrores Fichero de errores a escribir.
     * @param flag No se utiliza.
     * @param ficheroSalida Fichero de salida a escribir.
     */
    public static void procesarFicheroXml(String ficheroEntrada, String ficheroErrores, String flag, String ficheroSalida) {

        // Both target paths are removed at the start, so no file from an earlier run can remain
        // next to this run's result.
        borrarFichero(ficheroErrores);

        borrarFichero(ficheroSalida);

        File file = new File(ficheroEntrada);
        if (!file.exists()) {
            try {
                generarErrorEntradaNoExiste(new File(ficheroErrores));
            } catch (FileNotFoundException e) {
                getLogger().severe("Imposible crear fichero de errores.");
            }
            return;
        }

        CalculoRetencionesXMLSrv modulo = null;
        String copiaEntrada = null, pathResultado = null;

        try {

            copiaEntrada = copyFile(ficheroEntrada, null);

            modulo = new CalculoRetencionesXMLSrvImpl();
            // The service reads the temporary copy, writes its own result file and returns that
            // file's path.
            pathResultado = modulo.procesar(new File(copiaEntrada), null);

            // Los ficheros de resultado correcto contienen "SRET" en su ruta
            if (pathResultado.contains("SRET")) {
                // Only a result path containing "SRET" counts as a correct result and is copied to
                // the output path.
                borrarFichero(ficheroSalida);
                copyFile(pathResultado, ficheroSalida);
            } else {
                borrarFichero(ficheroErrores);
                copyFile(pathResultado, ficheroErrores);
            }

        } catch (Exception e) {
            // Errors are logged and swallowed, so a caller of this method cannot tell a failure
            // from success except by the files on disk.
            getLogger().log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // Both temporary files are removed whether or not processing succeeded; null paths are
            // ignored.
            borrarFichero(copiaEntrada);
            borrarFichero(pathResultado);
        }

    }

    /**
     * Never throws: a null path returns at once, and a missing file or other I/O error is only
     * logged at FINE.
     */
    private static void borrarFichero(String pathFichero) {
        if (pathFichero == null) {
            return;
        }
        try {
            Files.delete(Paths.get(pathFichero));
        } catch (NoSuchFileException e) {
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero));
        } catch (IOException e) {
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero), e);
        }
    }

    /**
     *
     *
     * @param entradaXML Cadena XML a procesar
     * @return Cadena XML procesada
     */
    public static synchronized String procesarFicheroXML(String entradaXML) throws IOException {

        ReadableByteChannel sourceChannel = null;
        FileChannel destChannel = null;

        CalculoRetencionesXMLSrv mod = null;
        File dest = null;
        String pathResultado = null;
        final String resultado;

        try {

            dest = File.createTempFile("stringfile-", null);
            destChannel = new FileOutputStream(dest).getChannel();

            // ISO-8859-1 encoding matches the decoding of the result in fileToString; characters
            // outside Latin-1 turn into '?'.
            byte[] bytesEntrada = entradaXML.getBytes("ISO-8859-1");
            sourceChannel = Channels.newChannel(new ByteArrayInputStream(bytesEntrada));

            destChannel.transferFrom(sourceChannel, 0, bytesEntrada.length);
            // The data must reach the file before the service reads it, so the channel is closed
            // here rather than only in finally.
            destChannel.close();

            try {
                mod = new CalculoRetencionesXMLSrvImpl();
                pathResultado = mod.procesar(dest, null);
                resultado = fileToString(pathResultado);
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, e.getMessage(), e);
                // Returning null is the only sign of failure given to the caller; cleanup still
                // runs.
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
                getLogger().log(Level.SEVERE, "No se pudo borrar el fichero ".concat(dest.getAbsolutePath()));
            }

            // The result file written by the service is deleted once its text has been read; a
            // failed delete is only logged.
            if (pathResultado != null && !new File(pathResultado).delete()) {
                getLogger().log(Level.SEVERE, String.format(NO_SE_HA_BORRADO, pathResultado));
            }

        }

        return resultado;
    }

    /**
     * Fixed error report, whose root element names 2023, with line and position 0 for an input
     * path that does not exist.
     */
    private static void generarErrorEntradaNoExiste(File errores) throws FileNotFoundException {
        try (PrintWriter writer = new PrintWriter(errores)) {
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

    private static String fileToString(String origen) throws IOException {

        FileChannel sourceChannel = null;
        WritableByteChannel destChannel = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            File source = new File(origen);
            sourceChannel = new FileInputStream(source).getChannel();
            destChannel = Channels.newChannel(baos);

            // The read loop moves at most 16 KB at a time; compact keeps unwritten bytes for the
            // next pass.
            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

            while (sourceChannel.read(buffer) != -1) {
                buffer.flip();
                destChannel.write(buffer);
                buffer.compact();
            }

            // Drains the bytes still buffered after read has returned -1.
            buffer.flip();

            while (buffer.hasRemaining()) {
                destChannel.write(buffer);
            }

            return baos.toString("ISO-8859-1");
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
     * When destino is null, the copy goes to a temporary file marked for deletion at JVM exit; the
     * returned path is always the file actually written.
     */
    private static String copyFile(String origen, String destino) throws IOException {

        FileChannel sourceChannel = null;
        FileChannel destChannel = null;

        try {

            File source = new File(origen);

            sourceChannel = new FileInputStream(source).getChannel();

            File dest;

            if (destino == null) {

                dest = File.createTempFile("copyOf-" + source.getName() + "-", null);
                dest.deleteOnExit();
            } else {
                dest = new File(destino);
            }

            destChannel = new FileOutputStream(dest).getChannel();

            // transferFrom copies the source's current size from position 0 into a destination
            // that was just truncated.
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
     * Método principal que recibe como parametros -E fichero de entrada XML,
     * -R fichero de errores XML, -S fichero de salida XML sin errores e
     * -I imprimir en la salida estándar la información acerca de este módulo.
     *
     * @param args Array de argumentos.
     */
    public static void main(String[] args) {

        //Configuración del log
        configLog();

        //Proceso argumentos.
        AnalizarLineaComandos alc = new AnalizarLineaComandos();

        alc.setParametro("E", true, null, true);
        alc.setParametro("R", true, null, true);
        alc.setParametro("S", true, null, true);
        alc.setParametro("I", false, "null", false);

        String fichero = null;

        try {

            
            alc.parse(args);
            fichero = alc.getParametro("E");
            String errores = alc.getParametro("R");
            // Passed only to keep the call's signature; procesarFicheroXml ignores it.
            String flag = "";
            String salida = alc.getParametro("S");
            String adicional = alc.getParametro("I");

            if (!"null".equals(adicional)) {
                // Reads the about text from this package's bundle, which is separate from the c220
                // module's bundle.
                ResourceBundle bundle = ResourceBundle.getBundle("es/selbezo/pret/c200/mc/c230/retenciones");
                System.out.println(bundle.getString("acercade.titulo") + " "
                        + bundle.getString("acercade.periodo") + " "
                        + bundle.getString("version.mc"));
            }

            procesarFicheroXml(fichero, errores, flag, salida);
            
        } catch (AnalizarLineaComandoException ex) {
            getLogger().log(Level.SEVERE, "Error en línea de comandos", ex);
            // Only a command-line error ends the process with status 1.
            System.exit(1);
        }
    }

    private static void configLog() {
        try {
            LogManager logManager = LogManager.getLogManager();
            InputStream prop = ModuloCalculo.class.getResourceAsStream("/es/selbezo/pret/c200/mc/comun/logging.properties");
            logManager.readConfiguration(prop);
            prop.close();
            
            // The jar is added only if it exists in the working path; otherwise the step is
            // skipped without any message.
            File file = new File(PathTrabajo.getPathTrabajoSinProtocolo(), "slf4j-jdk14-1.6.1.jar");
            if (file.exists()) {
                addURL(file.toURI().toURL());
            }
        } catch (Exception e) {
            getLogger().log(Level.INFO, "Error, could not add URL to system classloader", e);
        }
    }

    /**
     * Adds the content pointed by the URL to the classpath.
     *
     * @param u the URL pointing to the content to be added
     */
    private static void addURL(URL u) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class<URLClassLoader> sysclass = URLClassLoader.class;
        // URLClassLoader.addURL is protected, so it is reached through reflection, and
        // setAccessible allows the call.
        Method method = sysclass.getDeclaredMethod("addURL", URL.class);
        method.setAccessible(true);
        method.invoke(sysloader, new Object[]{u});
    }

    /**
     * @return Logger de la clase
     */
    public static Logger getLogger() {
        return Logger.getLogger(ModuloCalculo.class.getName());
    }
}
