/*
 * Declares the validation, reading and writing steps of an XML retentions run, each taking the
 * PerceptorBean that carries all state between calls: schema validation flags, the retenedor and
 * retenido readers, the output and error writers, file references and counts. A calculation run
 * validates and counts first, prepares both readers, reads each retenedor and then its retenidos
 * by index, writes output or error elements, chooses the result file with salidaXML and finally
 * resets the bean with inicializaValidador.
 */
package es.selbezo.pret.c200.c241.api.srv;

import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.List;

import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public interface ValidarLeerFicheroSrv extends Serializable {

	boolean validaXmlSalidaStax(String schemaXSD, PerceptorBean perceptor)throws SAXException;

	boolean validaXmlEntradaStax(String schemaXSD, PerceptorBean perceptor)throws SAXException;

	void validaXmlEntradaParaCalculos(String schemaXSD, PerceptorBean perceptor);

	void cerrarReaderRetenedor(PerceptorBean perceptor);

	void cerrarReaderRetenido(PerceptorBean perceptor);

	/**
	 * In the implementation the two ints are the retenedor and retenido indexes, and null comes
	 * back when reading fails.
	 */
	List<String> leeRetenido(int numero, int longitud, PerceptorBean perceptor);

	List<String> leeRetenedor(int numero, PerceptorBean perceptor);

	/**
	 * The three flags go unchanged to the reader; counting passes false, false, true and the
	 * calculation run passes false, true, false.
	 */
	void prepararReaderRetenido(FileInputStream fileInputStream,PerceptorBean perceptor, boolean errores,boolean calculo, boolean modificado);
	
	void prepararReaderRetenedor(FileInputStream fileInputStream,PerceptorBean perceptor, boolean errores,boolean calculo,boolean modificado);

	boolean xmlCorrectoEntradaStax(boolean tieneErrores, PerceptorBean perceptor,Validator validator);

	boolean xmlCorrectoSalidaStax(PerceptorBean perceptor, Validator validator);

	File salidaXML(boolean conErrores, PerceptorBean perceptor);

	boolean isOk(PerceptorBean perceptor);

	void generarXML(String datos, String sello, String json,
			PerceptorBean perceptor);

	void empiezaDocumento(PerceptorBean perceptor);

	void terminarDocumento(PerceptorBean perceptor);

	void empiezaRetenedor(PerceptorBean perceptor);

	void terminaRetenedor(PerceptorBean perceptor);

	void empiezaRetenido(PerceptorBean perceptor);

	void empiezaDocumentoError(PerceptorBean perceptor);

	void terminarDocumentoError(PerceptorBean perceptor);

	void crearFicheroErrorRetenidoSTAX(CalculoRetencionesSrv calculo, PerceptorBean perceptor,
			int numeroFicheroRetenedor, int numeroFicheroRetenido);

	void terminaRetenedorError(PerceptorBean perceptor);

	void inicializaValidador(PerceptorBean perceptor);

	/**
	 * One retenido count per retenedor, filled by validaXmlEntradaParaCalculos and null before
	 * that.
	 */
	int[] getListaRetenidos(PerceptorBean perceptor);

	int getNumeroRetenedoresTotal(PerceptorBean perceptor);

	int getNumeroRetenidosTotal(PerceptorBean perceptor);

	void ponerSello(PerceptorBean perceptor);
}
