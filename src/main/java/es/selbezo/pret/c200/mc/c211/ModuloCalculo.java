package es.selbezo.pret.c200.mc.c211;

import es.selbezo.pret.c200.c211.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c200.c211.imp.srv.CalculoRetencionesXMLSrvImpl;
import es.selbezo.pret.c200.mc.comun.AnalizarLineaComandoException;
import es.selbezo.pret.c200.mc.comun.AnalizarLineaComandos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Clase principal para el programa ModuloCalculo del ejercicio 2021 (revisión c211).
 *
 */
public class ModuloCalculo {
	/** Mensaje para dejar constancia del fallo de borrado de un fichero.
	 */
	private static final String NO_SE_HA_BORRADO = "No se pudo borrar el fichero: %s";

	/** Constructor por defecto.
	 */
	private ModuloCalculo() {
	}

	/** Genera el fichero de salida recibiendo el fichero XML de entrada, haciendo los cálculos
	 * y escribiendo el resultado en el fichero de salida o, si hay errores, en el fichero de errores.
	 *
	 * @param ficheroEntrada   El nombre del fichero a procesar.
	 * @param ficheroErrores   El nombre del fichero de errores.
	 * @param ficheroSalida    El nombre del fichero de salida con resultados.
	 */
	public static void procesarFicheroXml(final String ficheroEntrada,
			final String ficheroErrores, final String ficheroSalida) {
		// Both outputs are deleted first, so a result left by an earlier run cannot be mistaken
		// for this run's. The Files.copy calls below also depend on it, because without
		// REPLACE_EXISTING they fail if the target already exists.
		borrarFichero(ficheroErrores);
		borrarFichero(ficheroSalida);

		// A missing input gets a fixed error XML in the errors file and the service is never
		// called. If that file cannot be opened either, only a log line remains.
		if (!new File(ficheroEntrada).exists()) {
			try {
				generarErrorEntradaNoExiste(new File(ficheroErrores));
			} catch (final FileNotFoundException e) {
				getLogger().error("Imposible crear fichero de errores.");
			}
			return;
		}

		File copiaEntrada = null;
		String pathResultado = null;
		try {
			// El servicio lee como fichero sólo los nombres terminados en .tmp
			copiaEntrada = File.createTempFile("copyOf-", null);
			// REPLACE_EXISTING is required because createTempFile has already created the empty
			// target. Without it the copy fails with FileAlreadyExistsException.
			Files.copy(Paths.get(ficheroEntrada), copiaEntrada.toPath(), StandardCopyOption.REPLACE_EXISTING);

			final CalculoRetencionesXMLSrv modulo = new CalculoRetencionesXMLSrvImpl();
			pathResultado = modulo.procesar(copiaEntrada, null);
			// A result path containing "SRET" is copied to the output file. Any other path is
			// copied to the errors file.
			if (pathResultado.contains("SRET")) {
				Files.copy(Paths.get(pathResultado), Paths.get(ficheroSalida));
			} else {
				Files.copy(Paths.get(pathResultado), Paths.get(ficheroErrores));
			}
		} catch (final Exception e) {
			// Every failure is only logged and the method returns normally, so callers see no
			// exception.
			getLogger().error(e.getMessage(), e);
		} finally {
			if (copiaEntrada != null) {
				borrarFichero(copiaEntrada.getPath());
			}
			// pathResultado is still null if the service threw, and borrarFichero ignores null.
			borrarFichero(pathResultado);
		}
	}

	/**
	 * Elimina el fichero pasado como parámetro, si existe.
	 *
	 * @param pathFichero
	 *            Nombre del fichero a borrar.
	 */
	private static void borrarFichero(final String pathFichero) {
		// A null path means nothing was created. deleteIfExists also turns a missing file into a
		// no-op.
		if (pathFichero == null) {
			return;
		}
		try {
			Files.deleteIfExists(Paths.get(pathFichero));
		} catch (final IOException e) {
			getLogger().error(String.format(NO_SE_HA_BORRADO, pathFichero), e);
		}
	}

	/**
	 * Rellena un error indicando que el fichero de entrada no existe.
	 *
	 * @param errores El fichero de errores.
	 * @throws FileNotFoundException
	 */
	private static void generarErrorEntradaNoExiste(final File errores)
			throws FileNotFoundException {
		// Opening the PrintWriter creates or truncates the file. It throws FileNotFoundException
		// if the file cannot be created.
		try (final PrintWriter writer = new PrintWriter(errores)) {

			writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
			writer.println("<AEATRetencionesError2021>");
			writer.println("<ErrorGeneral>");
			writer.println("<Linea>0</Linea>");
			writer.println("<Posicion>0</Posicion>");
			writer.println("<Descripcion>El fichero de entrada no existe.</Descripcion>");
			writer.println("</ErrorGeneral>");
			writer.println("</AEATRetencionesError2021>");
			writer.flush();
		}
	}

	/** Se encarga de la ejecución del módulo de cálculo.
	 *
	 * @param args  Argumentos pasados por línea de comandos.
	 */
	public static void main(final String[] args) {
		final AnalizarLineaComandos alc = new AnalizarLineaComandos();
		alc.setParametro("E", true, null, true);
		alc.setParametro("R", true, null, true);
		alc.setParametro("S", true, null, true);
		alc.setParametro("I", false, "null", false);

		try {
			alc.parse(args);

			/*
			 * Si se indica el parámetro I se escribe por la salida estándar
			 * el título, el periodo y la versión.
			 */
			if (!"null".equals(alc.getParametro("I"))) {
				final ResourceBundle bundle = ResourceBundle.getBundle("es/selbezo/pret/c200/mc/c211/retenciones");

				System.out.println(new StringBuilder(bundle
						.getString("acercade.titulo")).append(" ").append(
								bundle.getString("acercade.periodo")).append(" ")
								.append(bundle.getString("version.mc"))
								.toString());
			}
			procesarFicheroXml(alc.getParametro("E"), alc.getParametro("R"), alc.getParametro("S"));
		} catch (final AnalizarLineaComandoException ex) {
			getLogger().error("Error en línea de comandos", ex);
			// Only command-line errors give exit status 1. Processing failures are just logged,
			// and main returns normally.
			System.exit(1);
		}
	}

	/** Devuelve el logger de la clase.
	 *
	 * @return logger de la clase.
	 */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(ModuloCalculo.class);
	}

}
