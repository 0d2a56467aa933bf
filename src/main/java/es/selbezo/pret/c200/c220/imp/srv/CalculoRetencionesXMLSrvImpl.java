package es.selbezo.pret.c200.c220.imp.srv;

import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.c220.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.c220.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c200.c220.api.srv.ValidarLeerFicheroSrv;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Implementación del servicio {@link CalculoRetencionesXMLSrv} del ejercicio 2022: procesamiento
 * de XML con varios retenedores/retenidos. El estado de cada proceso se guarda
 * en el modelo, así que el servicio no tiene estado.
 */
public class CalculoRetencionesXMLSrvImpl implements CalculoRetencionesXMLSrv {

	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	/**
	 * Valida el fichero contra el esquema, valida y calcula cada retenido y
	 * escribe el fichero de salida sellado o el de errores.
	 *
	 * @param xml fichero de entrada (temporal, terminado en .tmp)
	 * @param modelo modelo del proceso; si es null se crea uno
	 * @return path del fichero de salida (su nombre contiene SRET) o del de errores
	 */
	@Override
	public String procesar(final File xml, final PerceptorBean modelo) {
		CalculoRetencionesSrv retencionesSrv = new CalculoRetencionesSrvImpl();
		ValidarLeerFicheroSrv validaFicheroSrv = new ValidarLeerFicheroSrvImpl();
		PerceptorBean per = (modelo != null) ? modelo : retencionesSrv.createPerceptorBean();

		// Starts as true so that if the first retenido fails, generarXMLError finds no output
		// document to close. It turns false only when a retenido reaches the correct output, so
		// getErrorCalculo reports an error for any run that wrote nothing.
		per.setCerradaSalidaPorError(true);
		per.setHuboErroresAntes(false);
		per.setErrorValidacion(false);
		per.setAbiertoRetenedor(false);
		// The caller may reuse modelo across calls, so every per-run index and flag is reset here
		// before anything reads them.
		per.setIndiceRetenedor(0);
		per.setIndiceRetenido(0);
		per.setFicheroSalidaCalculo(null);

		//Se inicializa el servicio de validación
		validaFicheroSrv.inicializaValidador(per);

		FileInputStream fiso = null;
		FileInputStream fisi = null;
		try {
			// Validación del XML de entrada contra el esquema
			validaFicheroSrv.validaXmlEntradaParaCalculos(xml.getPath(), per);
			if (!validaFicheroSrv.isOk(per)) {
				per.setErrorValidacion(true);
			} else {
				// Two independent streams on the same file are needed because the retenedor reader
				// and the retenido reader each advance at their own position.
				fiso = new FileInputStream(xml);
				fisi = new FileInputStream(xml);
				//Preparar los reader que serán utilizados para extraer la información necesaria para hacer los cálculos
				validaFicheroSrv.prepararReaderRetenedor(fiso, per, false, true, false);
				validaFicheroSrv.prepararReaderRetenido(fisi, per, false, true, false);
				procesarRetenedores(retencionesSrv, validaFicheroSrv, per);
			}

			//Preparo el fichero de salida
			per.setNumeroRetenidosCalculo(validaFicheroSrv.getNumeroRetenidosTotal(per));
			per.setNumeroRetenedoresCalculo(validaFicheroSrv.getNumeroRetenedoresTotal(per));
			// huboErroresAntes selects which file salidaXML returns: the sealed output or the
			// error file.
			per.setFicheroSalidaCalculo(validaFicheroSrv.salidaXML(per.isHuboErroresAntes(), per));
		} catch (IOException e) {
			getLog().severe(e.getMessage());
		} finally {
			// Streams and readers are released even when validation failed, and the validator is
			// reinitialised so the next call starts from a clean state.
			cerrar(fiso);
			cerrar(fisi);
			validaFicheroSrv.cerrarReaderRetenedor(per);
			validaFicheroSrv.cerrarReaderRetenido(per);
			validaFicheroSrv.inicializaValidador(per);
		}
		return per.getFicheroSalidaCalculo().getAbsolutePath();
	}

	/**
	 * Lee, valida y calcula cada retenido de cada retenedor; escribe los
	 * correctos en la salida hasta el primer error y desde él sólo los errores.
	 */
	private void procesarRetenedores(final CalculoRetencionesSrv retencionesSrv, final ValidarLeerFicheroSrv validaFicheroSrv,
			final PerceptorBean per) {
		int numeroRetenedoresTotal = validaFicheroSrv.getNumeroRetenedoresTotal(per);
		int[] numeroRetenidosRetenedor = validaFicheroSrv.getListaRetenidos(per);

		for (int i = 0; i < numeroRetenedoresTotal; i++) {
			per.setIndiceRetenedor(i);
			validaFicheroSrv.leeRetenedor(i, per);

			// The array is indexed by retenedor and must hold at least numeroRetenedoresTotal
			// entries.
			for (int j = 0; j < numeroRetenidosRetenedor[i]; j++) {
				per.setIndiceRetenido(j);
				validaFicheroSrv.leeRetenido(i, j, per);
				// Errors from the previous retenido are cleared first so they are not reported
				// again against this one.
				per.borrarErr();
				//Validación contra reglas de negocio y cálculo de retenciones
				boolean valido = retencionesSrv.validar(per, true);
				if (valido) {
					retencionesSrv.calcular(per);
					valido = retencionesSrv.validarPostCalculos(per);
				}
				// After the first error, even valid retenidos take the error path. generarXMLError
				// writes nothing for them because their error list is empty, so the correct output
				// stops at the first failure.
				if (valido && !per.isHuboErroresAntes()) {
					generarXMLSalida(per, validaFicheroSrv);
				} else {
					generarXMLError(retencionesSrv, per, validaFicheroSrv);
				}
			}

			//Fin de un retenedor
			if (per.isAbiertoRetenedor()) {
				if (!per.isHuboErroresAntes()) {
					validaFicheroSrv.terminaRetenedor(per);
				} else {
					validaFicheroSrv.terminaRetenedorError(per);
				}
				per.setAbiertoRetenedor(false);
			}
		}
		// The seal is added only when every retenido was valid. Otherwise the output document was
		// already closed in generarXMLError.
		if (!per.isHuboErroresAntes()) {
			validaFicheroSrv.terminarDocumento(per);
			validaFicheroSrv.ponerSello(per);
		} else {
			validaFicheroSrv.terminarDocumentoError(per);
		}
	}

	/**
	 * Escribe el retenido calculado en el fichero de salida correcta.
	 */
	private void generarXMLSalida(final PerceptorBean per, final ValidarLeerFicheroSrv validaFicheroSrv) {
		per.setCerradaSalidaPorError(false);
		// This branch is reached only while no error has occurred, so the document is opened
		// exactly when the very first retenido (0,0) is valid.
		if (per.getIndiceRetenedor() == 0 && per.getIndiceRetenido() == 0) {
			validaFicheroSrv.empiezaDocumento(per);
		}
		// A retenedor block opens at its first retenido. Later retenidos of the same retenedor
		// only add a Retenido entry.
		if (per.getIndiceRetenido() == 0) {
			per.setAbiertoRetenedor(true);
			validaFicheroSrv.empiezaRetenedor(per);
		}
		validaFicheroSrv.empiezaRetenido(per);
	}

	/**
	 * Cierra la salida correcta si estaba abierta y escribe los errores del retenido.
	 */
	private void generarXMLError(final CalculoRetencionesSrv retencionesSrv, final PerceptorBean per,
			final ValidarLeerFicheroSrv validaFicheroSrv) {
		per.setHuboErroresAntes(true);
		// The correct output is closed only once: first the open retenedor, then the document. The
		// flag stops a second close on later errors.
		if (!per.isCerradaSalidaPorError()) {
			if (per.isAbiertoRetenedor()) {
				validaFicheroSrv.terminaRetenedor(per);
				per.setAbiertoRetenedor(false);
			}
			validaFicheroSrv.terminarDocumento(per);
			per.setCerradaSalidaPorError(true);
		}
		if (!retencionesSrv.getErrores(per).isEmpty()) {
			validaFicheroSrv.crearFicheroErrorRetenidoSTAX(retencionesSrv, per, per.getIndiceRetenedor(), per.getIndiceRetenido());
			// Marks the block as open so that the end of the retenedor loop calls
			// terminaRetenedorError.
			per.setAbiertoRetenedor(true);
		}
	}

	private void cerrar(final FileInputStream fis) {
		try {
			if (fis != null) {
				fis.close();
			}
		} catch (IOException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public Integer getNumeroRetenedores(final PerceptorBean modelo) {
		return (modelo == null) ? null : modelo.getNumeroRetenedoresCalculo();
	}

	@Override
	public Integer getNumeroRetenidos(final PerceptorBean modelo) {
		return (modelo == null) ? null : modelo.getNumeroRetenidosCalculo();
	}

	@Override
	public Boolean getErrorCalculo(final PerceptorBean modelo) {
		if (modelo == null) {
			return null;
		}
		return modelo.isErrorValidacion() || modelo.isHuboErroresAntes() || modelo.isCerradaSalidaPorError();
	}

	@Override
	public File getSalida(final PerceptorBean modelo) {
		return (modelo == null) ? null : modelo.getFicheroSalidaCalculo();
	}
}
