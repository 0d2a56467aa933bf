package es.selbezo.pret.c170.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import es.selbezo.adht.jdit.api.infra.Plataforma;
import es.selbezo.pret.PlataformaPrueba;
import es.selbezo.pret.c170.api.PRET_C170_Factory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** El bundle 2017 en la plataforma: registro de servicios y servlet de prueba CICS. */
class TestCICSServletTest {

	private static Plataforma plataforma;

	@BeforeAll
	static void arrancar() throws Exception {
		plataforma = PlataformaPrueba.arrancar("es.selbezo.pret.c170.Activator");
	}

	@AfterAll
	static void parar() throws Exception {
		plataforma.parar();
	}

	@Test
	void elActivadorRegistraLosServicios() {
		assertNotNull(PRET_C170_Factory.getCalculoRetencionesSrv());
		assertNotNull(PRET_C170_Factory.getCalculoRetencionesCICSSrv());
		assertNotNull(PRET_C170_Factory.getCalculoRetencionesXMLSrv());
		assertNotNull(PRET_C170_Factory.getValidarFicheroSrv());
	}

	@Test
	void registroCicsDaTipoEImporte() throws Exception {
		assertEquals("200 Tipo: 14.94<br/>Importe: 4482.0<br/>",
				PlataformaPrueba.formulario(plataforma, "/c170/testcics", "tipo2", PlataformaPrueba.registro('A', 3000000, 190500)));
		assertEquals("200 ", PlataformaPrueba.formulario(plataforma, "/c170/testcics", "tipo2", PlataformaPrueba.registro('Z', 3000000, 190500)));
		assertEquals(404, Integer.parseInt(PlataformaPrueba.peticion(plataforma, "GET", "/c170/otra", null, null).substring(0, 3)));
	}
}
