/*
 * Starts a platform with only the c200 activator once for the class and stops it after all tests.
 * The shared static Plataforma serves every request. One test checks the /c200/mc form page and
 * the 2022 XML calculation, and another checks that other fiscal years are rejected with 400. The
 * last posts fixed-width records to the /jdit endpoint named after the CICS service interface, and
 * decodes the boolean and two doubles that CalculoRetencionesCICSSrvImpl writes.
 */
package es.selbezo.pret.c200.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.adht.jdit.api.infra.Plataforma;
import es.selbezo.pret.PlataformaPrueba;
import es.selbezo.pret.c200.api.PRET_C200_Factory;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** El bundle c200 en la plataforma: página de prueba del módulo 2022 y servicio CICS 2020. */
class MCServletTest {

	private static Plataforma plataforma;

	@BeforeAll
	static void arrancar() throws Exception {
		plataforma = PlataformaPrueba.arrancar("es.selbezo.pret.c200.Activator");
	}

	@AfterAll
	static void parar() throws Exception {
		plataforma.parar();
	}

	private static String entrada2022() throws Exception {
		try (InputStream in = MCServletTest.class.getResourceAsStream("/es/selbezo/pret/c200/entrada2022.xml")) {
			// ISO-8859-1 maps each byte to one char, so the accented names in the resource are
			// kept as they are when posted as form field F01.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void formularioYCalculoDelEjercicio2022() throws Exception {
		assertNotNull(PRET_C200_Factory.getCalculoRetencionesSrv());
		String pagina = PlataformaPrueba.peticion(plataforma, "GET", "/c200/mc", null, null);
		assertTrue(pagina.startsWith("200 ") && pagina.contains("name=\"F01\""), pagina);

		String xml = entrada2022();
		String salida = PlataformaPrueba.formulario(plataforma, "/c200/mc", "EJER", "2022", "PER", "0", "F01", xml);
		assertTrue(salida.startsWith("200 ") && salida.contains("<AEATRetencionesSalida2022 Sello=\""), salida);
		// The expected 4487.00 comes from the fixed XML resource, so it only holds as long as that
		// file stays unchanged.
		assertTrue(salida.contains("<ImpAnualRetencionesIngresosCuenta>4487.00</ImpAnualRetencionesIngresosCuenta>"));
		// la respuesta va en el ISO-8859-1 que declara su prólogo
		assertTrue(salida.contains("<ApellidosNombre>PEÑA GARCIA ANA</ApellidosNombre>"), salida);
	}

	@Test
	void otroEjercicioSeRechaza() throws Exception {
		String xml = entrada2022();
		// The year is rejected both when the EJER field says 2021 and when only the root element
		// name says 2021.
		assertTrue(PlataformaPrueba.formulario(plataforma, "/c200/mc", "EJER", "2021", "PER", "0", "F01", xml).startsWith("400 "));
		assertTrue(PlataformaPrueba.formulario(plataforma, "/c200/mc", "EJER", "2022", "PER", "0", "F01",
				xml.replace("AEATRetencionesEntrada2022", "AEATRetencionesEntrada2021")).startsWith("400 "));
	}

	@Test
	void registroCicsPorJditDaTipoEImporte() throws Exception {
		String registro = PlataformaPrueba.registro('A', 3000000, 190500);
		// 30000.00 of pay at 14.94% gives 4482.0.
		assertArrayEquals(new double[] {14.94, 4482.0}, cics(registro));
		// con cuatro hijos por entero y los tres primeros marcados, el cuarto también cuenta por entero
		assertTrue(cics(PlataformaPrueba.conDescendientes(registro, 4, 4, "111"))[1]
				< cics(PlataformaPrueba.conDescendientes(registro, 4, 3, "111"))[1]);
		// la marca de préstamo de vivienda (posición 254) quita dos puntos; la 255 es el signo del tercer importe
		assertArrayEquals(new double[] {12.94, 3882.0}, cics(registro.substring(0, 253) + '1' + registro.substring(254)));
		// A service name with no registration under /jdit gets a 404 even with a full 500-byte
		// body.
		assertEquals(404, Integer.parseInt(PlataformaPrueba.peticion(plataforma, "POST", "/jdit/no.Existe", new byte[500],
				"application/octet-stream").substring(0, 3)));
	}

	/** Tipo e importe que el servicio CICS 2020 da al registro por /jdit. */
	private static double[] cics(String registro) throws Exception {
		// The /jdit path segment is the fully qualified name of the service interface.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + plataforma.getPuerto()
				+ "/jdit/es.selbezo.pret.c200.api.srv.CalculoRetencionesCICSSrv").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// ISO-8859-1 writes one byte per character, so the record's positions line up with the
		// offsets the service reads.
		con.getOutputStream().write(registro.getBytes(StandardCharsets.ISO_8859_1));
		try (DataInputStream respuesta = new DataInputStream(con.getInputStream())) {
			// A false flag would be followed by the semicolon-joined error codes rather than two
			// doubles, so the flag is checked before reading them.
			assertTrue(respuesta.readBoolean());
			return new double[] {respuesta.readDouble(), respuesta.readDouble()};
		}
	}
}
