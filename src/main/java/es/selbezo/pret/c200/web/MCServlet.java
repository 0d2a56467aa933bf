/*
 * Serves a test page at /mc for a withholding calculation module. GET writes an HTML form with
 * year, period and XML fields, but only in environment 1. POST, refused only in environment 3,
 * checks the posted values and the XML, then returns the module's result as text/xml or a bare
 * 400. The form field names EJER, PER and F01 tie the two handlers together.
 */
package es.selbezo.pret.c200.web;

import es.selbezo.adht.html.api.ADHT_HTML_Factory;
import es.selbezo.adht.html.api.Aplicacion;
import es.selbezo.adht.html.api.Pagina;
import es.selbezo.adht.html.api.Pie;
import es.selbezo.adht.jdit.api.ADHT_JDIT_Factory;
import es.selbezo.pret.c200.mc.c220.ModuloCalculo;
import es.selbezo.pret.c200.util.XQueryUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Servlet de entrada que permite realizar pruebas por web
 * 
 * @see HttpServlet#HttpServlet()
 */
@WebServlet("/mc")
public class MCServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;


    /**
     * The page is written in strict order (header, form open, box open, fields, button, box close,
     * form close, footer), so each pintarAbrir needs its pintarCerrar in reverse order.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Este recurso solo está disponible en el entorno 1
        if (ADHT_JDIT_Factory.getContextoSrv().getENTORNO() != 1) {
            // Every environment other than 1 gets a 404 with no body.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Generar HTML
        Pagina htmlCabecera = ADHT_HTML_Factory.getCabecera();
        Aplicacion htmlAplicacion = ADHT_HTML_Factory.getAplicacion();
        Pie htmlPie = ADHT_HTML_Factory.getPie();
        PrintWriter out = resp.getWriter();

        htmlCabecera.getPagina()
            .setTitulo("Prueba módulo de cálculo web").pintar(out);

        // The form posts to "mc", this same servlet path, so submitting it reaches doPost.
        htmlAplicacion.getFormulario()
            .setId("mc").setAccion("mc").setMetodo("POST").pintarAbrir(out);

        htmlAplicacion.getFormulario().getCuadro().setConLista().setTitulo(
                "Módulo de cálculo de retenciones IRPF").pintarAbrir(out);

        // The defaults 2022 and 0 are the only values comprobarEjercicioPeriodoFichero accepts.
        htmlAplicacion.getFormulario().getTextForm("EJER")
                .setRequired(true).setLiteral("Ejercicio").setNumCols("dos_cols")
                .setValorElemento(2022).pintar(out);
        htmlAplicacion.getFormulario().getTextForm("PER")
                .setRequired(true).setLiteral("Periodo").setNumCols("dos_cols")
                .setValorElemento(0).pintar(out);
        htmlAplicacion.getFormulario().getTextArea("F01")
                .setRequired(true).setLiteral("XML Entrada").setNumCols("ancho_99")
                .setNColumnas(80).setNLineas(15).pintar(out);
        htmlAplicacion.getFormulario().getBoton().setMain(true).setLiteral("Calcular").pintar(out);

        htmlAplicacion.getFormulario().getCuadro().setConLista().pintarCerrar(out);

        htmlAplicacion.getFormulario().pintarCerrar(out);

        htmlPie.pintar(out);
    }


    /**
     * Unlike doGet, this handler refuses only environment 3.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Este recurso no está disponible en el entorno 3
        if (ADHT_JDIT_Factory.getContextoSrv().getENTORNO() == 3) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // A missing parameter becomes an empty string, so parseInt later throws
        // NumberFormatException, which is caught and leads to a 400.
        String ejercicio = Optional.ofNullable(request.getParameter("EJER")).orElse("");
        String periodo = Optional.ofNullable(request.getParameter("PER")).orElse("");
        StringBuilder xml = new StringBuilder(Optional.ofNullable(request.getParameter("F01")).orElse(""));

        if (comprobarEjercicioPeriodoFichero(ejercicio, periodo, xml)) {
            // The module's result is written unchanged as the response body.
            String res = ModuloCalculo.procesarFicheroXML(xml.toString());

            response.setContentType("text/xml");
            response.getWriter().write(res);
        } else {
            // Any failed check ends here with an empty 400 response.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }


    /**
     * Comprueba que el ejercicio y el periodo son correctos y que el XML corresponde al ejercicio
     * 
     * @param ejercicio Cadena que representa el ejercicio
     * @param periodo Cadena que representa el periodo
     * @param xml XML a procesar
     * @return true si es correcto, false en caso contrario
     */
    private boolean comprobarEjercicioPeriodoFichero(String ejercicio, String periodo, StringBuilder xml) {
        try {
            // Comprobación básica de ejercicio y periodo
            if (Integer.parseInt(ejercicio) != 2022 || Integer.parseInt(periodo) != 0) return false;

            // Comprobación de que el ejercicio coincide con el elemento raíz del XML
            Processor saxon = new Processor(false);
            DocumentBuilder documentBuilder = saxon.newDocumentBuilder();
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness lets element names in the parsed tree be matched by the query.
            parserFactory.setNamespaceAware(true);
            parserFactory.setXIncludeAware(false);
            // These three settings stop the parser from resolving external entities or loading an
            // external DTD named in the posted text.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // Wrapping the configured reader in a SAXSource makes Saxon parse with it rather than
            // with its own default reader.
            Source src = new SAXSource(xmlReader, new InputSource(new StringReader(xml.toString())));
            XdmNode doc = documentBuilder.build(src);
            // The element name is the prefix plus the year, e.g. 2022 gives
            // AEATRetencionesEntrada2022.
            XdmValue raiz = XQueryUtils.execQueryElem(saxon, doc, new StringBuilder("AEATRetencionesEntrada")
                    .append(ejercicio).toString());

            // Any match is enough; an empty result falls through to false.
            if (raiz.size() > 0) {
                return true;
            }
        } catch (NumberFormatException | SaxonApiException | ParserConfigurationException | SAXException e) {
            // Only these exception types are logged at WARNING and turned into false; other
            // runtime exceptions propagate out of doPost.
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "EJERCICIO, PERIODO O XML INCORRECTOS", e);
        }

        return false;
    }

}
