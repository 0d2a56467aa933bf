/*
 * A shared helper for the 2024 module tests rather than a test class. A caller passes the module's
 * main as a Consumer<String[]>, its procesarFicheroXML as ProcesarXML, a temporary directory, and
 * the expected rates and amounts. comprobar runs main twice in that same directory: first on the
 * valid input, checking the sealed and schema-valid output, then with the second perceptor's NIF
 * changed, checking that only the errors file remains.
 */
package es.selbezo.pret.c200.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Comprobación común de los módulos de cálculo 2024 (c240, c241, c242) sobre
 * entrada2024.xml: dos retenedores, tres retenidos (el primero con hijos, el
 * segundo con regularización).
 */
public final class Modulo2024 {

	/** procesarFicheroXML(String) de un módulo. */
	public interface ProcesarXML {
		/**
		 * Declares Exception so a reference to any module's procesarFicheroXML fits, whatever it
		 * throws.
		 */
		String procesar(String xml) throws Exception;
	}

	private Modulo2024() {
	}

	/**
	 * Read as ISO-8859-1, the encoding the output declaration asserts.
	 */
	public static String entrada() throws Exception {
		return Files.readString(Paths.get(Modulo2024.class.getResource("/es/selbezo/pret/c200/entrada2024.xml").toURI()),
				StandardCharsets.ISO_8859_1);
	}

	public static void ejecutar(Consumer<String[]> main, Path dir, String xml) throws Exception {
		Files.writeString(dir.resolve("e.xml"), xml, StandardCharsets.ISO_8859_1);
		// Consumer.accept declares no checked exceptions, so the main passed in may only throw
		// unchecked ones.
		main.accept(new String[] { "/E:" + dir.resolve("e.xml"), "/R:" + dir.resolve("r.xml"), "/S:" + dir.resolve("s.xml") });
	}

	private static List<String> valores(String xml, String elemento) {
		List<String> valores = new ArrayList<>();
		// A value must start its own line indented exactly six spaces. Because . stops at a
		// newline, (.*) runs greedily to the last "</" on that line.
		Matcher m = Pattern.compile("\\n {6}<" + elemento + ">(.*)</").matcher(xml);
		while (m.find()) {
			valores.add(m.group(1));
		}
		return valores;
	}

	/**
	 * La entrada correcta da la salida sellada con el tipo y el importe de cada
	 * retenido; con el NIF del segundo retenido mal da sólo el fichero de errores.
	 */
	public static void comprobar(Consumer<String[]> main, ProcesarXML procesar, Path dir, List<String> tipos,
			List<String> importes) throws Exception {
		ejecutar(main, dir, entrada());

		assertFalse(Files.exists(dir.resolve("r.xml")));
		String salida = Files.readString(dir.resolve("s.xml"), StandardCharsets.ISO_8859_1);
		String[] lineas = salida.split("\n");
		// The declaration must be exactly this line, with ISO-8859-1.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>", lineas[0]);
		assertTrue(lineas[1].matches("<AEATRetencionesSalida2024 Sello=\"[0-9A-Z]{12}M\">"), salida);
		assertEquals(tipos, valores(salida, "TipoRetencion"));
		assertEquals(importes, valores(salida, "ImpAnualRetencionesIngresosCuenta"));
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(Modulo2024.class.getResource("/es/selbezo/pret/c200/xml/xsd/AEATRetenciones2024S.xsd")).newValidator()
				.validate(new StreamSource(dir.resolve("s.xml").toFile()));
		// The string entry point must produce exactly the same text as the file.
		assertEquals(salida, procesar.procesar(entrada()));

		// This second run reuses the directory, so the check below needs the module to leave no
		// s.xml from the first run.
		ejecutar(main, dir, entrada().replace("<Nif>22222222J</Nif>", "<Nif>22222222A</Nif>"));

		assertFalse(Files.exists(dir.resolve("s.xml")));
		String errores = Files.readString(dir.resolve("r.xml"), StandardCharsets.ISO_8859_1);
		// Unlike the 2018 and 2020 error files, this one is expected with no line breaks between
		// elements.
		assertTrue(errores.contains("<Retenido><Nif>22222222A</Nif><Orden>2</Orden><Error><Codigo>R9007</Codigo>"), errores);
	}
}
