package es.selbezo.pret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.adht.jdit.api.infra.Plataforma;
import es.selbezo.pret.c170.api.PRET_C170_Factory;
import es.selbezo.pret.c180.api.PRET_C180_Factory;
import es.selbezo.pret.c181.api.PRET_C181_Factory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Los bundles 2017 y 2018 en la plataforma: registro de servicios y servlets de prueba CICS. */
class TestCICSServletTest {

	private static Plataforma plataforma;

	@BeforeAll
	static void arrancar() throws Exception {
		plataforma = PlataformaPrueba.arrancar("es.selbezo.pret.c170.Activator", "es.selbezo.pret.c180.Activator",
				"es.selbezo.pret.c181.Activator");
	}

	@AfterAll
	static void parar() throws Exception {
		plataforma.parar();
	}

	@Test
	void losActivadoresRegistranLosServicios() {
		for (Object servicio : new Object[] {PRET_C170_Factory.getCalculoRetencionesSrv(), PRET_C170_Factory.getCalculoRetencionesCICSSrv(),
				PRET_C170_Factory.getCalculoRetencionesXMLSrv(), PRET_C170_Factory.getValidarFicheroSrv(),
				PRET_C180_Factory.getCalculoRetencionesSrv(), PRET_C180_Factory.getCalculoRetencionesCICSSrv(),
				PRET_C181_Factory.getCalculoRetencionesSrv(), PRET_C181_Factory.getCalculoRetencionesCICSSrv(),
				PRET_C181_Factory.getCalculoRetencionesXMLSrv(), PRET_C181_Factory.getValidarFicheroSrv()}) {
			assertNotNull(servicio);
		}
	}

	/** Con 15.000 euros la reducción de julio de 2018 (c181) da menos retención que la de 2017 y la anterior de 2018. */
	@ParameterizedTest
	@CsvSource({"c170, 4.6, 690.0", "c180, 4.6, 690.0", "c181, 2.25, 337.5"})
	void registroCicsDaTipoEImporte(String version, String tipo, String importe) throws Exception {
		String ruta = "/" + version + "/testcics";
		assertEquals("200 Tipo: 14.94<br/>Importe: 4482.0<br/>",
				PlataformaPrueba.formulario(plataforma, ruta, "tipo2", PlataformaPrueba.registro('A', 3000000, 190500)));
		assertEquals("200 Tipo: " + tipo + "<br/>Importe: " + importe + "<br/>",
				PlataformaPrueba.formulario(plataforma, ruta, "tipo2", PlataformaPrueba.registro('A', 1500000, 95250)));
		// clave no admitida: sin cifras
		assertEquals("200 ", PlataformaPrueba.formulario(plataforma, ruta, "tipo2", PlataformaPrueba.registro('Z', 3000000, 190500)));
		assertEquals(404, Integer.parseInt(PlataformaPrueba.peticion(plataforma, "GET", "/" + version + "/otra", null, null).substring(0, 3)));
	}

	/** Con cuatro hijos por entero y los tres primeros marcados, el cuarto también cuenta por entero: menos retención que con tres. */
	@ParameterizedTest
	@ValueSource(strings = {"c170", "c180", "c181"})
	void elCuartoHijoPorEnteroBajaLaRetencion(String version) throws Exception {
		String ruta = "/" + version + "/testcics";
		String registro = PlataformaPrueba.registro('A', 3000000, 190500);
		assertTrue(importe(PlataformaPrueba.formulario(plataforma, ruta, "tipo2", PlataformaPrueba.conDescendientes(registro, 4, 4, "111")))
				< importe(PlataformaPrueba.formulario(plataforma, ruta, "tipo2", PlataformaPrueba.conDescendientes(registro, 4, 3, "111"))));
	}

	/** La marca de préstamo de vivienda (posición 255 de estos años) aplica la minoración de dos puntos del tipo. */
	@ParameterizedTest
	@ValueSource(strings = {"c170", "c180", "c181"})
	void elPrestamoDeViviendaBajaElTipo(String version) throws Exception {
		String registro = PlataformaPrueba.registro('A', 3000000, 190500);
		assertEquals("200 Tipo: 12.94<br/>Importe: 3882.0<br/>", PlataformaPrueba.formulario(plataforma, "/" + version + "/testcics", "tipo2",
				registro.substring(0, 254) + '1' + registro.substring(255)));
	}

	private static double importe(String respuesta) {
		return Double.parseDouble(respuesta.replaceAll("(?s).*Importe: ([0-9.]+)<br/>.*", "$1"));
	}
}
