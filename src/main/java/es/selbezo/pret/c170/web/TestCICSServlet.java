/*
 * Serves POST requests at /testcics by sending the bytes of the "tipo2" parameter to the
 * retention-calculation service and writing the two doubles from its output as HTML text. Any
 * failure inside the call or the reads is logged as severe, not returned to the client.
 */
package es.selbezo.pret.c170.web;

import es.selbezo.adht.jdit.api.ADHT_JDIT_Factory;
import es.selbezo.adht.util.api.ADHT_UTIL_Factory;
import es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean;
import es.selbezo.pret.c170.api.PRET_C170_Factory;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesCICSSrv;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class TestCICSServlet
 */
@WebServlet(urlPatterns = { "/testcics" })

public class TestCICSServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
 

    public TestCICSServlet() {  
      super();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String tipo2 = request.getParameter("tipo2");

		// If tipo2 is absent, getParameter returns null and getBytes throws here, before the try
		// block, so that case is not logged below.
		DitDataInputStreamBean dataInputStreamBean =  ADHT_UTIL_Factory.getDISSrv().getDIS(tipo2.getBytes());
	
		CalculoRetencionesCICSSrv cicsSrv = PRET_C170_Factory.getCalculoRetencionesCICSSrv();
		
		try {
			DitDataInputStreamBean salidaStreamBean = ADHT_UTIL_Factory.getDISSrv().getDIS((cicsSrv.procesaJDIT(dataInputStreamBean)).toByteArray());
			// The reads consume the output stream in order, so the first double is shown as Tipo
			// and the second as Importe.
			response.getOutputStream().write(("Tipo: " + salidaStreamBean.readDouble()+"<br/>").getBytes());
			response.getOutputStream().write(("Importe: " + salidaStreamBean.readDouble()+"<br/>").getBytes());
		} catch (Throwable e) {
			// Only the message is logged, and any line already written stays in the response.
			ADHT_JDIT_Factory.getContextoSrv().getLog().severe(e.getMessage());
		}
	}
}
