package es.selbezo.pret.c200.mc.c241;

import es.selbezo.pret.c200.c241.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c200.c241.imp.srv.CalculoRetencionesXMLSrvImpl;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class ModuloCalculo {

    /**
     * All members are static, so the class is never instantiated.
     */
    private ModuloCalculo() {
    }

    /**
     * Both old outputs are deleted first, so an error or output file left from an earlier run
     * cannot be mistaken for this run's result.
     */
    public static void procesarFicheroXml(String ficheroEntrada, String ficheroErrores, String flag, String ficheroSalida) {
        borrarFichero(ficheroErrores);
        borrarFichero(ficheroSalida);
        File file = new File(ficheroEntrada);
        // A missing input never reaches the service: a fixed error document is written to the
        // error path instead and the method returns; if that file cannot be created, the failure
        // is only logged.
        if (!file.exists()) {
            //generar XML de error
            try {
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
            // The service receives a temporary copy, never the caller's path; copyFile marks the
            // copy deleteOnExit, and the finally block below removes it at once.
            copiaEntrada = copyFile(ficheroEntrada, null);
            modulo = new CalculoRetencionesXMLSrvImpl();
            pathResultado = modulo.procesar(new File(copiaEntrada), null);
            // Routing rests only on the returned path: a path containing "SRET" is copied to the
            // output file, any other to the error file. A null path throws NullPointerException
            // here, which the catch below logs.
            if (pathResultado.contains("SRET")) {
                borrarFichero(ficheroSalida);
                copyFile(pathResultado, ficheroSalida);
            } else {
                borrarFichero(ficheroErrores);
                copyFile(pathResultado, ficheroErrores);
            }
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // Both temporaries are removed even after an exception; borrarFichero ignores null, so
            // a failure before copiaEntrada or pathResultado is assigned causes no second error
            // here.
            borrarFichero(copiaEntrada);
            borrarFichero(pathResultado);
        }
    }

    /**
     * Mensaje cuando no se puede borrar un fichero
     */
    private static final String NO_SE_HA_BORRADO = "No se pudo borrar el fichero: %s";

    /**
     * Borra un determinado fichero
     *
     * @param pathFichero Ruta del fichero a borrar
     */
    private static void borrarFichero(String pathFichero) {
        // A null path means no file was created, so there is nothing to delete.
        if (pathFichero == null) {
            return;
        }
        try {
            Files.delete(Paths.get(pathFichero));
        } catch (NoSuchFileException nsfe) {
            // A file that is already gone is routine, for example an output path on its first run,
            // so it is logged at FINE; other I/O errors are also only logged, with their cause, so
            // cleanup never throws.
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero));
        } catch (IOException ioe) {
            getLogger().log(Level.FINE, String.format(NO_SE_HA_BORRADO, pathFichero), ioe);
        }
    }

    /**
     * Procesa un string que representa el contenido del fichero y devuelve un string con el resultado
     *
     * @param entradaXML es el string con el contenido XML a procesar
     * @return el contenido del fichero de resultado, o null si falla el proceso
     */
    public static synchronized String procesarFicheroXML(String entradaXML) throws IOException {
        // Writes the string to a temporary file, runs the service on it, and reads the result file
        // back as text. Being static synchronized, concurrent calls run one at a time on the class
        // lock. Returns null when the service or the read-back throws; an IOException from
        // creating or writing the temporary file reaches the caller.
        ReadableByteChannel sourceChannel = null;
        FileChannel destChannel = null;
        CalculoRetencionesXMLSrv mod = null;
        File dest = null;
        String pathResultado = null;
        String s;
        try {
            // Fichero temporal donde copiar el flujo de entrada.
            dest = File.createTempFile("stringfile-", null);
            // Canal de salida hacia el fichero temporal
            destChannel = new FileOutputStream(dest).getChannel();

            // Generamos un canal de entrada para el buffer de dato correspondiente al contenido del XML de entrada
            final byte[] bytesEntrada = entradaXML.getBytes(StandardCharsets.ISO_8859_1);
            // The input is encoded as ISO-8859-1 and fileToString decodes the result with the same
            // charset, so each character maps to one byte; characters outside that charset become
            // its replacement byte.
            sourceChannel = Channels.newChannel(new ByteArrayInputStream(bytesEntrada));

            // Transferir datos de entrada al canal de salida
            destChannel.transferFrom(sourceChannel, 0, bytesEntrada.length);
            // Closing before the service opens the file puts every byte on disk; the second close
            // in finally has no effect on an already closed channel.
            destChannel.close();
            try {
                mod = new CalculoRetencionesXMLSrvImpl();
                // Devuelve el nombre de un fichero. El contenido correspondiente a ese fichero se recupera con "fileToString"
                pathResultado = mod.procesar(dest, null);
                s = fileToString(pathResultado);
            } catch (Exception ex) {
                // Returning here still runs the outer finally, so both files are deleted before
                // null reaches the caller.
                getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                return null;
            }
        } finally {
            // Channels are closed first, then the input temporary and the result file are deleted;
            // a failed delete is logged at SEVERE and does not change the return value.
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
            if (null != dest && !dest.delete()) {
                final String path = dest.getAbsolutePath();
                getLogger().log(Level.SEVERE, () -> "No se pudo borrar el fichero " + path);
            }
            // Borrar el fichero correspondiente a "pathResultado"
            if (null != pathResultado && !new File(pathResultado).delete()) {
                getLogger().log(Level.SEVERE, String.format(NO_SE_HA_BORRADO, pathResultado));
            }
        }
        
        // s is set only when the inner try completed; every other path has already returned null
        // or thrown.
        return s;
    }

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
     * Convierte un fichero en un String.
     *
     * @param origen ruta del fichero a leer
     * @return el contenido del fichero
     * @throws IOException si falla la lectura
     */
    private static String fileToString(String origen) throws IOException {
        // Copies the file into memory through a 16 KB direct buffer and decodes the bytes as
        // ISO-8859-1; an empty file yields an empty string.
        FileChannel sourceChannel = null;
        WritableByteChannel destChannel = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            File source = new File(origen);
            // Creamos producer canal para recibir el fichero
            sourceChannel = new FileInputStream(source).getChannel();

            // Creamos canal copia para transferir los datos
            destChannel = Channels.newChannel(baos);

            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

            // Each pass fills the buffer, flips it for writing and compacts it, so bytes a write
            // leaves behind move to the front for the next pass; for example, if 100 bytes are
            // read and 60 written, 40 remain at positions 0 to 39.
            while (sourceChannel.read(buffer) != -1) {
                buffer.flip();
                destChannel.write(buffer);
                buffer.compact();
            }

            // After end of file, bytes still in the buffer are flipped and drained so none are
            // lost.
            buffer.flip();

            while (buffer.hasRemaining()) {
                destChannel.write(buffer);
            }

            // Leemos en bytes y luego los transformamos en String. 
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
     * Copies origen to destino with one transferFrom of the source's current size and returns the
     * destination path. With a null destino it creates a temporary file named from "copyOf-" plus
     * the source name and marks it deleteOnExit; an existing destination is truncated and
     * overwritten.
     */
    private static String copyFile(String origen, String destino) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try {
            File source = new File(origen);
            sourceChannel = new FileInputStream(source).getChannel();

            File dest;
            if (null == destino) {
                dest = File.createTempFile("copyOf-" + source.getName() + "-", null);
                dest.deleteOnExit();
            } else {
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

    /**
     * Parses the command line and then delegates; only a command-line error ends with exit status
     * 1, since procesarFicheroXml logs its own failures.
     */
    public static void main(String args[]) {
        configLog();
        
        AnalizarLineaComandos alc = new AnalizarLineaComandos();
        alc.setParametro("E", true, null, true);
        alc.setParametro("R", true, null, true);
        alc.setParametro("S", true, null, true);
        alc.setParametro("I", false, "null", false);

        String fichero = null;
        try {
            alc.parse(args);

            /*
             * Parámetros: E fichero de entrada, R fichero de errores,
             * S fichero de salida, I información adicional
             */
            fichero = alc.getParametro("E");
            String errores = alc.getParametro("R");
            String flag = "";
            String salida = alc.getParametro("S");
            String adicional = alc.getParametro("I");

            if (!"null".equals(adicional)) {
                ResourceBundle bundle = ResourceBundle.getBundle(
                        "es/selbezo/pret/c200/mc/c241/retenciones");
                System.out.println(bundle.getString("acercade.titulo") + " " + bundle.getString("acercade.periodo") + " " + bundle.getString("version.mc"));
            }
            procesarFicheroXml(fichero, errores, flag, salida);
        } catch (AnalizarLineaComandoException ex) {
            getLogger().log(Level.SEVERE, "Error en línea de comandos", ex);
            System.exit(1);
        }
    }

    /**
     * Loads logging settings from a classpath resource, then adds the jar from the working path to
     * the system class loader when that file exists. Any exception from either step is logged at
     * INFO and swallowed, so startup continues.
     */
    private static void configLog() {
        try {
            LogManager logManager = LogManager.getLogManager();
            InputStream prop = ModuloCalculo.class.getResourceAsStream(
                    "/es/selbezo/pret/c200/mc/comun/logging.properties");
            // readConfiguration replaces the whole LogManager configuration, so loggers use this
            // resource's settings afterwards.
            logManager.readConfiguration(prop);
            prop.close();
            final File file = new File(PathTrabajo.getPathTrabajoSinProtocolo(),
                    "slf4j-jdk14-1.6.1.jar");
            if (file.exists()) {
                addURL(file.toURI().toURL());
            }
        } catch (Exception ex) {
            getLogger().log(Level.INFO, "Error, could not add URL to system classloader", ex);
        }
    }

    /**
     * Add URL to the system class loader
     *
     * @param u the URL to add to the system class loader
     */
    private static void addURL(URL u) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Calls URLClassLoader's protected addURL through reflection on the system class loader.
        // The cast succeeds only when the system loader is a URLClassLoader; otherwise the
        // ClassCastException is caught in configLog like the declared exceptions.
        URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class<URLClassLoader> sysclass = URLClassLoader.class;
        Method method = sysclass.getDeclaredMethod("addURL", URL.class);
        method.setAccessible(true);
        method.invoke(sysloader, u);
    }

    /**
     * Logger.getLogger returns the same named logger on each call, so no instance is cached here.
     */
    public static Logger getLogger() {
        return Logger.getLogger(ModuloCalculo.class.getName());
    }
}
