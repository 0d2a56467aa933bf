/*
 * Holds the 2023 scenario in a static probar method that takes the module's entries as functional
 * parameters, so the c231 test runs the same input and assertions against its own module with
 * different third-retenido figures. probar first runs a correct input, then runs again in the same
 * folder with a broken NIF.
 */
package es.selbezo.pret.c200.mc.c230;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Los módulos de cálculo 2023 (c230 y c231) sobre ficheros, como se lanzan desde la línea de comandos.
 */
public class ModuloCalculoTest {

	/** procesarFicheroXML del módulo. */
	public interface Procesar {
		/**
		 * Unlike Consumer, this signature lets procesarFicheroXML throw checked exceptions when it
		 * is passed as a method reference.
		 */
		String procesar(String xml) throws Exception;
	}

	@TempDir
	Path dir;

	@Test
	void entradaCorrectaDaSalidaSelladaYReglaRotaDaErrores() throws Exception {
		probar(dir, ModuloCalculo::main, ModuloCalculo::procesarFicheroXML, "9.55", "1719.00");
	}

	/**
	 * La entrada 2023 da la salida sellada con tipo e importe de cada retenido (el
	 * tercero, según la versión); con el NIF del segundo mal, sólo el error.
	 */
	public static void probar(Path dir, Consumer<String[]> main, Procesar procesar, String tipo3, String importe3)
			throws Exception {
		String entrada = Files.readString(Paths.get(ModuloCalculoTest.class.getResource("/es/selbezo/pret/c200/entrada2023.xml").toURI()),
				StandardCharsets.ISO_8859_1);
		String[] args = { "/E:" + dir.resolve("e.xml"), "/R:" + dir.resolve("r.xml"), "/S:" + dir.resolve("s.xml") };
		Files.writeString(dir.resolve("e.xml"), entrada, StandardCharsets.ISO_8859_1);
		main.accept(args);

		assertFalse(Files.exists(dir.resolve("r.xml")));
		String salida = Files.readString(dir.resolve("s.xml"), StandardCharsets.ISO_8859_1);
		assertTrue(salida.split("\n")[1].matches("<AEATRetencionesSalida2023 Sello=\"[0-9A-Z]{12}M\">"), salida);
		assertEquals(List.of("13.23", "17.76", tipo3), valores(salida, "TipoRetencion"));
		assertEquals(List.of("5027.40", "4696.80", importe3), valores(salida, "ImpAnualRetencionesIngresosCuenta"));
		// For the same input, the string entry must return text identical to the file written by
		// main, seal included.
		assertEquals(salida, procesar.procesar(entrada));

		Files.writeString(dir.resolve("e.xml"), entrada.replace("<Nif>22222222J</Nif>", "<Nif>22222222A</Nif>"),
				StandardCharsets.ISO_8859_1);
		// The arguments are the same as in the first run, so the earlier s.xml is still in the
		// folder when main starts.
		main.accept(args);

		// This holds only if a failing run removes the output left by the successful one.
		assertFalse(Files.exists(dir.resolve("s.xml")));
		String errores = Files.readString(dir.resolve("r.xml"), StandardCharsets.ISO_8859_1);
		// Unlike the compact 2022 report, this one is indented: Orden at six spaces, Codigo at
		// eight.
		assertTrue(errores.contains("<Nif>22222222A</Nif>\n      <Orden>2</Orden>\n      <Error>\n        <Codigo>R9007</Codigo>"), errores);
		assertFalse(errores.contains("12345678Z"), errores);
	}

	private static List<String> valores(String xml, String elemento) {
		return Pattern.compile("\\n {6}<" + elemento + ">(.*)</").matcher(xml).results().map(m -> m.group(1))
				.collect(Collectors.toList());
	}
}
