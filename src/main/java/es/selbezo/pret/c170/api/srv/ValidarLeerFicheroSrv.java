package es.selbezo.pret.c170.api.srv;

import es.selbezo.pret.c170.api.bean.PerceptorBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

/**
 * Declares the contract for validating XML files, reading them in StAX style and writing result
 * and error XML. Validation is set up from an XSD path, a prefix and a Schema, and then checks
 * input and output files. Reading uses two separate readers, one for retainers and one for
 * retained entries. Each reader is prepared from a FileInputStream with a PerceptorBean and the
 * prev17 and model-D flags, read by position, and closed on its own. Writing is driven by paired
 * start and end calls for the document, the retainers and the error document. The interface itself
 * does not enforce any call order.
 */
public interface ValidarLeerFicheroSrv extends Serializable {

	public void crearValidadorXML(String pXSDSchemaPath, String pPrefix,
			Schema pXSD);

	public boolean validaXmlSalidaStax(String ficheroStaxSal) throws SAXException;

	public boolean validaXmlEntradaStax(String ficheroSTAXIn) throws SAXException;

	public void validaXmlEntradaParaCalculos(String ficheroSTAXIn);

	public void cerrarReaderRetenedor();

	public void cerrarReaderRetenido();

	public ArrayList<String> leeRetenido(int nroRdorActual, int nroRdoActual);

	public ArrayList<String> leeRetenedor(int nroRdorActual);

	public void prepararReaderRetenido(FileInputStream inputStaxRado,
			PerceptorBean prd, boolean prev17, boolean esModeloD);

	public void prepararReaderRetenedor(FileInputStream inputStaxRador,
			PerceptorBean prd, boolean prev17, boolean esModeloD);

	public boolean xmlCorrectoEntradaStax(boolean prev17);

	public boolean xmlCorrectoSalidaStax();

	public void validaXML(final InputStream xml) throws IOException;

	public File salidaXML(boolean calculo17);

	boolean isOk();

	public void generarXML(String dir, String prefix, String nif,
			PerceptorBean prd);

	public void empiezaDocumento(PerceptorBean prd);

	public void terminarDocumento();

	public void empiezaRetenedor();

	public void terminaRetenedor();

	public void empiezaRetenido();

	public void empiezaDocumentoError();

	public void terminarDocumentoError();

	/**
	 * This is where the two service contracts meet: it takes the calculation service together with
	 * the PerceptorBean and two int counters.
	 */
	public void crearFicheroErrorRetenidoSTAX(CalculoRetencionesSrv calculos,
			PerceptorBean prd, int npc, int nrr);

	public void terminaRetenedorError();

	public void inicializaValidador();

	public int[] getListaRetenidos();
	
	int getNumeroRetenedoresTotal();
	
	int getNumeroRetenidosTotal();
	
	public void ponerSello();

}
