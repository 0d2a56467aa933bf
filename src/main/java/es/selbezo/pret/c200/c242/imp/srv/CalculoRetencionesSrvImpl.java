/*
 * Validates and computes an annual withholding calculation held in a PerceptorBean, which acts as
 * a shared key-value store: each step reads inputs and earlier results by string key, writes its
 * own results back, and logs its formula through escribirDesarrollo. validar has to run before
 * calcular. It sorts descendants into descendientesOrdenados, writes the descendant and ascendant
 * counters such as numdes, and sets the regularizacion flag that calcular and the aviso methods
 * read. calcular chains the steps from deductible expenses to the annual amount, then recomputes
 * rate and amount when a regularization cause is selected. validarPostCalculos checks the computed
 * values afterwards, and static helpers plus a Gson reader handle name characters and JSON input.
 */
package es.selbezo.pret.c200.c242.imp.srv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import es.selbezo.pret.c200.api.bean.AscendienteBean;
import es.selbezo.pret.c200.api.bean.DescendienteBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c200.c242.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.imp.bean.AscendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.DescendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.ErrorValidacionBeanImpl;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.ValidaNif;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Clase con los c&aacute;lculos de retenciones y sus validaciones.
 * 
 * <br/>
 * Fichero: CalculoRetencionesSrvImpl.java
 */
public class CalculoRetencionesSrvImpl implements CalculoRetencionesSrv {

    /** El Constante serialVersionUID. */
    private static final long serialVersionUID = 1L;

	/** El Constante REGULARIZACION_CONSIGNADA. */
    private static final String REGULARIZACION_CONSIGNADA = "regularizaci\u00f3n consignada.";
    
    /** El Constante REGULARIZACION_INCOMPATIBLES_ENTRE_SI. */
    private static final String REGULARIZACION_INCOMPATIBLES_ENTRE_SI = "Ha seleccionado causas de regularizaci\u00f3n incompatibles entre s\u00ed.";
    
    /** El Constante VALIDOSNIF. */
    public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789";

    /** El Constante LIMITE_33007_CON_20. */
    private static final BigDecimal LIMITE_33007_CON_20 = new BigDecimal("33007.20");

    /** El Constante LIMITE_22000. */
    private static final BigDecimal LIMITE_22000 = new BigDecimal("22000.00");

    /** El Constante LIMITE. */
    private static final BigDecimal LIMITE = new BigDecimal("0.43");
    
    /** El Constante CERODOS. */
    private static final BigDecimal CERODOS = new BigDecimal("0.02");
    
    /** El Constante BD1200. */
    private static final BigDecimal BD1200 = new BigDecimal("1200.00");
    
    /** El Constante BD600. */
    private static final BigDecimal BD600 = new BigDecimal("600.00");
    
    /** El Constante BD2. */
    private static final BigDecimal BD2 = new BigDecimal("2.00"); 
	
    /** El Constante BD030. */
    private static final BigDecimal BD030 = new BigDecimal("0.30");
    
    /**
     * Upper bound for irregular1 in validar (error R9026). A second, independent check also caps
     * irregular1 at 30% of retrib, so the smaller of the two limits is the one that bites.
     */
    private static final BigDecimal BD90000 = new BigDecimal("90000.00");
    
    /** El Constante BD5550. */
    private static final BigDecimal BD5550 = new BigDecimal("5550.00");
    
    /** El Constante BD2000. */
    private static final BigDecimal BD2000 = new BigDecimal("2000.00");
	
    /** El Constante BD1400. */
    private static final BigDecimal BD1400 = new BigDecimal("1400.00"); 
    
    /** El Constante BD8100. */
    private static final BigDecimal BD8100 = new BigDecimal("8100.00");
    
    /** El Constante BD7750. */
    private static final BigDecimal BD7750 = new BigDecimal("7750.00");
    
    /** El Constante BD3500. */
    private static final BigDecimal BD3500 = new BigDecimal("3500.00");
    
    /** El Constante BD1150. */
    private static final BigDecimal BD1150 = new BigDecimal("1150.00");
    
    /** El Constante BD2400. */
    private static final BigDecimal BD2400 = new BigDecimal("2400.00");
	
    /** El Constante BD2700. */
    private static final BigDecimal BD2700 = new BigDecimal("2700.00");
    
    /** El Constante BD4000. */
    private static final BigDecimal BD4000 = new BigDecimal("4000.00");
    
    /** El Constante BD4500. */
    private static final BigDecimal BD4500 = new BigDecimal("4500.00");
    
    /** El Constante BD2800. */
    private static final BigDecimal BD2800 = new BigDecimal("2800.00");
    
    /** El Constante BD9000. */
    private static final BigDecimal BD9000 = new BigDecimal("9000.00"); 
    
    /** El Constante BD3000. */
    private static final BigDecimal BD3000 = new BigDecimal("3000.00");
	
    /** El Constante BD1980. */
    private static final BigDecimal BD1980 = new BigDecimal("1980.00");
    
    /** El Constante BD5565. */
    private static final BigDecimal BD5565 = new BigDecimal("5565.00");
    
    /** El Constante BD13115. */
    private static final BigDecimal BD13115 = new BigDecimal("13115.00");
    
    /** El Constante BD16825. */
    private static final BigDecimal BD16825 = new BigDecimal("16825.00");
    
    /** El Constante BD1.5. */
    private static final BigDecimal BD15 = new BigDecimal("1.5");
    
    /** El Constante BD040. */
    private static final BigDecimal BD040 = new BigDecimal("0.40");
    
    /** El Constante BD66014. */
    private static final BigDecimal BD66014 = new BigDecimal("660.14");
    
    /** El Constante BD12450. */
    private static final BigDecimal BD12450 = new BigDecimal("12450.00");
    
    /** El Constante BD019. */
    private static final BigDecimal BD019 = new BigDecimal("0.19");
    
    /** El Constante BD20200. */
    private static final BigDecimal BD20200 = new BigDecimal("20200.00");
    
    /** El Constante BD236550. */
    private static final BigDecimal BD236550 = new BigDecimal("2365.50");
    
    /** El Constante BD024. */
    private static final BigDecimal BD024 = new BigDecimal("0.24");
    
    /** El Constante BD60000. */
    private static final BigDecimal BD60000 = new BigDecimal("60000.00");
    
    /** El Constante BD872550. */
    private static final BigDecimal BD872550 = new BigDecimal("8725.50");
    
    /** El Constante BD045. */
    private static final BigDecimal BD045 = new BigDecimal("0.45");
    
    /** El Constante BD1790150. */
    private static final BigDecimal BD1790150 = new BigDecimal("17901.50");
    
    /** El Constante BD047. */
    private static final BigDecimal BD047 = new BigDecimal("0.47");
    
    /** El Constante BD300000. */
    private static final BigDecimal BD300000 = new BigDecimal("300000.00");
    
    /** El Constante BD12590150. */
    private static final BigDecimal BD12590150 = new BigDecimal("125901.50");
    
    /** El Constante BD35200. */
    private static final BigDecimal BD35200 = new BigDecimal("35200.00");
    
    /** El Constante BD42255. */
    private static final BigDecimal BD42255 = new BigDecimal("4225.50");
    
    /** El Constante BD037. */
    private static final BigDecimal BD037 = new BigDecimal("0.37");
    
    /** El Constante POR_MITAD. */
    private static final String POR_MITAD = "Por mitad";
    
    /** El Constante POR_ENTERO. */
    private static final String POR_ENTERO = "Por entero";

    //ERRORES
    
    /** El DESCENDIENTES_ORDENADOS. */
    private static final String DESCENDIENTES_ORDENADOS = "descendientesOrdenados";
    
    /** El ERR_RETRIBA. */
    private static final String ERR_RETRIBA = "retriba";
    
    /** El ERR_MINORADO. */
    private static final String ERR_MINORADO = "minorado";
    
    /** El ERR_MINOPAGOA. */
    private static final String ERR_MINOPAGOA = "minopagoa";
    
    /** El ERR_TIPOA. */
    private static final String ERR_TIPOA = "tipoa";
    
    /** El ERR_MINPERFAA. */
    private static final String ERR_MINPERFAA = "minperfaa";
    
    /** El ERR_BASEA. */
    private static final String ERR_BASEA = "basea";
    
    /** El ERR_CAUSA. */
    private static final String ERR_CAUSA = "causa";
    
    /** El ERR_PRESVIV. */
    private static final String ERR_PRESVIV = "presviv";
    
    /** El ERR_DESCENDIENTES. */
    private static final String ERR_DESCENDIENTES = "descendientes";
    
    /** El ERR_NIFCON. */
    private static final String ERR_NIFCON = "nifcon";
    
    /** El ERR_ANOPER. */
    private static final String ERR_ANOPER = "anoper";
    
    /** El ERR_NIFPER. */
    private static final String ERR_NIFPER = "nifper";
    
    /** El ERR_NIFRET. */
    private static final String ERR_NIFRET = "nifret";
    
    /** El ERR_SITUFAM. */
    private static final String ERR_SITUFAM = "situfam";
    
    /** El ERR_PERCIBIDO. */
    private static final String ERR_PERCIBIDO = "percibido";
    
    /** El ERR_RETRIB. */
    private static final String ERR_RETRIB = "retrib";
    
    /** El ERR_IRREGULAR1. */
    private static final String ERR_IRREGULAR1 = "irregular1";
    
    private static final BigDecimal BD1404750 = new BigDecimal("14047.50");
    
    private static final BigDecimal BD6498 = new BigDecimal("6498.00");

    /**
     * An rnt at or above this value gets red20 = 0.00. The second sloped band tests rnt strictly
     * below it, so exactly 19747.50 already falls into the zero branch.
     */
    private static final BigDecimal BD1974750 = new BigDecimal("19747.50");

    /**
     * Slope of the second red20 band. From rnt 17673.52 the reduction drops by 1.14 per euro, so
     * at 19747.50 it would be 2364.34 - 1.14 × 2073.98 = 0.0028, which is close to zero where the
     * zero branch takes over.
     */
    private static final BigDecimal BD114 = new BigDecimal("1.14");

    private static final BigDecimal BD19241 = new BigDecimal("19241.00");

    private static final BigDecimal BD17270 = new BigDecimal("17270.00");

    private static final BigDecimal BD18617 = new BigDecimal("18617.00");

    private static final BigDecimal BD16696 = new BigDecimal("16696.00");

    private static final BigDecimal BD17894 = new BigDecimal("17894.00");

    private static final BigDecimal BD15000 = new BigDecimal("15000.00");

    private static final BigDecimal BD15599 = new BigDecimal("15599.00");

    private static final BigDecimal BD16272 = new BigDecimal("16272.00");

	/**
	 * Ceiling on retrib for the cuota limit in rendimientosSujetosARetencion. At or below it, the
	 * cuota may be cut to 43% of what retrib exceeds a family threshold; above it, the cuota is
	 * left as the scale gives it.
	 */
	private static final BigDecimal LIMITE_35200 = new BigDecimal("35200.00");

    /**
     * An rnt at or below this value receives the full red20 of BD7302. Above it, the reduction
     * falls by 1.75 for every euro of excess.
     */
    private static final BigDecimal BD14852 = new BigDecimal("14852.00");

    /**
     * Maximum red20, granted in full while rnt stays at or below 14852.00.
     */
    private static final BigDecimal BD7302 = new BigDecimal("7302.00");

    /**
     * Boundary between the two sloped red20 bands. At this rnt the first band gives 7302 - 1.75 ×
     * 2821.52 = 2364.34, which is exactly BD236434, so red20 has no jump where the second band
     * starts.
     */
    private static final BigDecimal BD1767352 = new BigDecimal("17673.52");

    /**
     * Slope of the first sloped red20 band, applied to the rnt in excess of 14852.00.
     */
    private static final BigDecimal BD175 = new BigDecimal("1.75");

    /**
     * Starting value of the second sloped red20 band; it equals the first band's result at
     * 17673.52.
     */
    private static final BigDecimal BD236434 = new BigDecimal("2364.34");

    /**
     * The largest of the family thresholds below. It serves as the outer gate in
     * rendimientosExentosDeRetencion, and also as the situfam 2, more-than-one-descendant
     * threshold in both the exemption test and the cuota limit.
     */
    private static final BigDecimal BD19262 = new BigDecimal("19262.00");

    /**
     * Threshold for situfam 1 with exactly one descendant. It is used in both the exemption test
     * and the 43% cuota limit, each time raised by pension and desem.
     */
    private static final BigDecimal BD17644 = new BigDecimal("17644.00");

    /**
     * Threshold for situfam 1 with more than one descendant, used in the exemption test and the
     * cuota limit.
     */
    private static final BigDecimal BD18694 = new BigDecimal("18694.00");

    /**
     * Threshold for situfam 2 with no descendants, used in the exemption test and the cuota limit.
     */
    private static final BigDecimal BD17197 = new BigDecimal("17197.00");

    /**
     * Threshold for situfam 2 with exactly one descendant, used in the exemption test and the
     * cuota limit.
     */
    private static final BigDecimal BD18130 = new BigDecimal("18130.00");

    /**
     * Threshold for situfam 3 with no descendants. It is the lowest of the thresholds, so situfam
     * 3 reaches exemption at the smallest retrib.
     */
    private static final BigDecimal BD15876 = new BigDecimal("15876.00");

    /**
     * Threshold for situfam 3 with exactly one descendant, used in the exemption test and the
     * cuota limit.
     */
    private static final BigDecimal BD16342 = new BigDecimal("16342.00");

    /**
     * Threshold for situfam 3 with more than one descendant, used in the exemption test and the
     * cuota limit.
     */
    private static final BigDecimal BD16867 = new BigDecimal("16867.00");

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validar(PerceptorBean perceptorBean, boolean desdeFichero) {
		// Runs before any check: it sorts descendants into descendientesOrdenados and writes
		// numdes and the other descendant counters. The situFam 1 check below reads numdes, and
		// calcular later reads the sorted list by index.
		calculoYComputoDeDescendientes(perceptorBean);

        // Writes the ascendant counters (numas, numas65a and the others) into the bean. validar
        // does not read them itself; they simply stay on the bean.
        calculoYComputoDeAscendientes(perceptorBean);
        // Derives the regularizacion flag from causa[1] onward. Both the large regularization
        // branch near the end of this method and calcular depend on this flag, so it must be set
        // before either of them.
        setRegularizacion(perceptorBean);

        // borrarErr is called only when getErr() returns null. A non-null list already on the bean
        // is kept as it is, so errors from an earlier call remain in it.
        if (perceptorBean.getErr() == null)
        perceptorBean.borrarErr();
        /** vln */
        ValidaNif vln = new ValidaNif();

        /** resul */
        int resul = 0;

        /** nifRet */
        String nifRet = (String) perceptorBean.getValor(ERR_NIFRET);
        // checkNif returns a code that the later calls interpret. A result of -1, or isOk() being
        // false afterwards, marks the NIF as invalid, and esPersonaFisica reads the same code. The
        // casts and trim() assume the key holds a non-null String.
        resul = vln.checkNif(nifRet);
        // The three payer NIF checks are exclusive. Empty gives R9001, any character outside
        // VALIDOSNIF gives R9002, and only a well-formed string reaches the checkNif verdict
        // (R9003). Example: "AB-1" stops at R9002 because of the hyphen.
        if ("".equals(nifRet.trim())) {

            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9001", "No existe NIF del retenedor.", ERR_NIFRET, -1));
        } else if (!validaNifMayus(nifRet)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9002", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
        } else
            if (resul == -1 || !vln.isOk()) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9003", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
        }

        /** nifRetenedor */
        String nifRetenedor = (String) perceptorBean.getValor(ERR_NIFRET);

		/** nombreRetenedor */
        String nombreRetenedor = (String) perceptorBean.getValor("aperet");

		// The name check runs only when both the NIF and the name are filled in. checkNif is rerun
		// on the same string so that resul matches this NIF. A natural person's name must pass the
		// alphabetic AEAT set, which has no digits; any other holder may also use digits, ';' and
		// '/'.
		if (!"".equals(nifRetenedor.trim()) && !"".equals(nombreRetenedor)) {
            resul = vln.checkNif(nifRetenedor);
            if (vln.esPersonaFisica(resul, false) && !esAlfabeticoAEAT(nombreRetenedor) ||
                            !vln.esPersonaFisica(resul, false) && !esAlfanumericaAEAT(nombreRetenedor)) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9004", "Nombre del retenedor incorrecto.", ERR_NIFPER, -1));
            }
        }

		/** nifPer */
        String nifPer = (String) perceptorBean.getValor(ERR_NIFPER);

		// checkNif runs before the emptiness test because esPersonaFisica needs its code in the
		// same condition. An empty NIF, or one that checkNif does not classify as a natural
		// person, goes straight to R9005. Otherwise the format check (R9006) and the validity
		// check (R9007) follow.
		resul = vln.checkNif(nifPer);
		if (!"".equals(nifPer.trim()) && vln.esPersonaFisica(resul, false)) {
            if (!validaNifMayus(nifPer)) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9006", "NIF del perceptor obligatorio de persona f\u00edsica.", ERR_NIFPER, -1));
            } else
                if (resul == -1 || !vln.isOk()) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9007", "NIF del perceptor incorrecto.", ERR_NIFPER, -1));
            }

        } else {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9005", "NIF del perceptor obligatorio de persona f\u00edsica.", ERR_NIFPER, -1));
        }

        // Turned off when the year is 0, so a missing year gets only the "required" error and not
        // a second out-of-range one.
        boolean bValidarRangoAnio = true;

		/** anioPer */
        Integer anioPer = (Integer) perceptorBean.getValor(ERR_ANOPER);
		// Zero means the year was not supplied. The error code and message differ between
		// interactive entry and file loading, as chosen by desdeFichero.
		if (anioPer.intValue() == 0) {
            if (!desdeFichero) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9010", "A\u00f1o de nacimiento del perceptor obligatorio.", ERR_ANOPER, -1));
            } else {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9011", "A\u00f1o nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
            }
            bValidarRangoAnio = false;
        }
		// Accepted birth years run from 1904 to 2024 inclusive. All age arithmetic in this class
		// also subtracts from 2024.
		if (bValidarRangoAnio && (anioPer.intValue() < 1904 || anioPer.intValue() > 2024)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9012", "A\u00f1o nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
        }

        /** situFam */
        int situFam = (Integer) perceptorBean.getValor(ERR_SITUFAM);
		// situFam must be 1, 2 or 3. The exemption and cuota-limit tables in calcular have rows
		// only for these three values.
		if (situFam < 1 || situFam > 3) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9013", "La situaci\u00f3n familiar del perceptor es obligatoria.", ERR_SITUFAM, -1));
        }

		/** numDes */
        int numDes = (Integer) perceptorBean.getValor("numdes");
		// numdes here is the count written by calculoYComputoDeDescendientes at the start of
		// validar. That count includes every listed descendant regardless of age or disability.
		if (situFam == 1 && numDes == 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9014",
                    "La situaci\u00f3n familiar \"1\" exige que el contribuyente tenga al menos un descendiente que d\u00e9 derecho a la reducci\u00f3n de la tributaci\u00f3n conjunta para familias monoparentales.",
                    ERR_SITUFAM, -1));
        }
		// The spouse NIF is checked only for situFam 2. It goes through the same empty, format and
		// checkNif chain as the payer, then must belong to a natural person (R9018) and must
		// differ from the perceptor's NIF (R9019), compared as exact strings.
		if (situFam == 2) {
            /** nifCon */
            String nifCon = (String) perceptorBean.getValor(ERR_NIFCON);
			resul = vln.checkNif(nifCon);
            if ("".equals(nifCon.trim())) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9015", "NIF del c\u00f3nyuge obligatorio.", ERR_NIFCON, -1));
            } else
                if (!validaNifMayus(nifCon)) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9016", "El NIF del c\u00f3nyuge es incorrecto.", ERR_NIFCON, -1));
                } else
                    if (resul == -1 || !vln.isOk()) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                "R9017", "El NIF del c\u00f3nyuge es incorrecto.", ERR_NIFCON, -1));
            } else
				if (!vln.esPersonaFisica(resul, false)) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                "R9018", "El NIF del c\u00f3nyuge ha de ser de persona f\u00edsica.", ERR_NIFCON, -1));
                } else
                    if (nifCon.equals(nifPer)) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                "R9019", "El NIF del c\u00f3nyuge no puede ser el mismo que el del contribuyente.", ERR_NIFCON, -1));
            }
        }
        vln = null;
        
		/** situPer */
        int situPer = (Integer) perceptorBean.getValor("situper");
		// situPer must be 1 to 4. In calcular, 1 enables the disability expense increment and the
		// contract minima, 2 the pensioner reduction and 3 the unemployment reduction.
		if ((situPer != 1) && (situPer != 2) && (situPer != 3) && (situPer != 4)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9020", "Situaci\u00f3n laboral del perceptor incorrecta.", "situper", -1));
        }

		/** contrato */
        int contrato = (Integer) perceptorBean.getValor("contrato");
		// contrato is validated only when situPer is 1. This matches calcular, where contrato 2
		// and 3 set minimum rates only together with situPer 1.
		if (situPer == 1 && (contrato != 1) && (contrato != 2) && (contrato != 3) && (contrato != 4)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9021", "Tipo de contrato incorrecto.", "contrato", -1));
        }

		/** descendientes */
        List<DescendienteBean> descendientes =
                (List<DescendienteBean>) perceptorBean.getValor(ERR_DESCENDIENTES);
        /** nD */
        int nD = descendientes.size();
		// Walks the unsorted input list, so the index stored with each error is the descendant's
		// position as entered, not its place in descendientesOrdenados. Example: born 1995 with
		// discapacidad 0 gives edad 29, which is over 24, so R9022 is recorded.
		for (int i = 0; i < nD; i++) {
            /** edad */
            int edad = 2024 - descendientes.get(i).getAnioNacimiento();
			if (edad > 24 && descendientes.get(i).getDiscapacidad() == 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9022", "Descendientes mayores de 25 a\u00f1os sin discapacidad no dan derecho a m\u00ednimo.", ERR_DESCENDIENTES, i));
            }

			// anioAdopcion 0 means no adoption. Only a non-zero adoption year earlier than the
			// birth year is rejected.
			if ((descendientes.get(i).getAnioAdopcion() != 0)
                    && (descendientes.get(i).getAnioNacimiento() > descendientes.get(i).getAnioAdopcion())) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9024", "El a\u00f1o de adopci\u00f3n debe ser igual o mayor al a\u00f1o de nacimiento.", ERR_DESCENDIENTES, i));
            }
        }
        descendientes = null;

		/** ascendientes */
        List<AscendienteBean> ascendientes =
                (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
        /** nA */
        int nA = ascendientes.size();
		// Age uses the same fixed 2024. Example: born 1962 gives 62, and without a disability that
		// records R9023 at index i. Ascendants must be at least 65 or disabled, while descendants
		// may be up to 24 without a disability.
		for (int i = 0; i < nA; i++) {
            /** edad */
            int edad = 2024 - ascendientes.get(i).getAnioNacimiento();
			if (edad < 65 && ascendientes.get(i).getDiscapacidad() == 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9023", "Ascendientes menores de 65 a\u00f1os sin discapacidad no dan derecho a m\u00ednimo.", "ascendientes", i));
            }
        }
        ascendientes = null;

		/** retrib */
        BigDecimal retrib = perceptorBean.getValorAsBigDecimal(ERR_RETRIB);
		// retrib must be non-zero, because calcular later divides by it when deriving tipo and
		// importereg.
		if (retrib.compareTo(BigDecimal.ZERO) == 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9025", "Las retribuciones totales son obligatorias.", ERR_RETRIB, -1));
        }

		/** irregular1 */
        BigDecimal irregular1 = perceptorBean.getValorAsBigDecimal(ERR_IRREGULAR1);
		// Two independent caps apply to irregular1: at most 90000.00, and at most 30% of retrib.
		// Example: retrib 50000 allows up to 15000, so irregular1 20000 raises R90281 but not
		// R9026.
		if (irregular1.compareTo(BD90000) > 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9026", "La cuant\u00eda m\u00e1xima de la reducci\u00f3n (art.\u00ba 18.2 LIRPF) no puede superar el importe de 90.000 euros.", ERR_IRREGULAR1, -1));
        }
		if (irregular1.compareTo(retrib.multiply(BD030)) > 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R90281", "La cuant\u00eda m\u00e1xima de la reducci\u00f3n (art.18.2 LIRPF) no puede superar con car\u00e1cter general, el 30% de las retribuciones totales.", ERR_IRREGULAR1, -1));
        }

		/** presviv */
        Boolean presviv = (Boolean) perceptorBean.getValor(ERR_PRESVIV);
		// The housing-loan flag is accepted only below 33007.20. aplicacionReduccionPagoPrestamos
		// uses the same bound, giving minopago only under it.
		if (presviv && (retrib.compareTo(LIMITE_33007_CON_20) >= 0)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9028", "Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de datos econ\u00f3micos deber\u00e1 desactivarse la casilla relativa a los pagos por pr\u00e9stamos destinados a la adquisici\u00f3n o rehabilitaci\u00f3n de la vivienda habitual del perceptor.", ERR_PRESVIV, -1));
        }

		/** regularizacion */
        boolean regularizacion = (Boolean) perceptorBean.getValor("regularizacion");

		/** tipoa */
        BigDecimal tipoa = perceptorBean.getValorAsBigDecimal(ERR_TIPOA);

		/** minperfaa */
        BigDecimal minperfaa = perceptorBean.getValorAsBigDecimal(ERR_MINPERFAA);

		/** basea */
        BigDecimal basea = perceptorBean.getValorAsBigDecimal(ERR_BASEA);

		/** causa */
        boolean[] causa = (boolean[]) perceptorBean.getValor(ERR_CAUSA);

		/** minorado */
        boolean minorado = (Boolean) perceptorBean.getValor(ERR_MINORADO);

		/** minopagoa */
        BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal(ERR_MINOPAGOA);

		/** percibido */
        BigDecimal percibido = perceptorBean.getValorAsBigDecimal(ERR_PERCIBIDO);

		/** retriba */
        BigDecimal retriba = perceptorBean.getValorAsBigDecimal(ERR_RETRIBA);

		/** importea */
        BigDecimal importea = perceptorBean.getValorAsBigDecimal("importea");

		/** resiceme */
        boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");

		/** rencemea */
        boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");

		/** renceme */
        boolean renceme = (Boolean) perceptorBean.getValor("renceme");

		// Validaciones de la regularizacion

		if (regularizacion) {
            // This block reads causa by index 1 to 11, so the array needs at least 12 entries;
            // index 0 is never treated as a cause. Cause 9 must be the only cause selected, and
            // the loop records R9032 once and stops at the first other cause it finds.
            if (causa[9]) {
                /** i */
                for (int i = 1; i <= 11; i++) {
                    if (causa[i] && i!=9) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                "R9032", "Ha seleccionado causas de regularizaci\u00f3n incompatibles entre s\u00ed.", ERR_CAUSA, 9));
                        break;
                    }
                }
                // Cause 9 also requires presviv to be set (R9033). The pre-regularization base,
                // minimum and rate must not be filled in.
                if (!presviv) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9033", "Si el perceptor no comunica que efect\u00faa pagos por pr\u00e9stamos, la causa de regularizaci\u00f3n no puede ser la realizaci\u00f3n de pagos por pr\u00e9stamos destinados para la adquisici\u00f3n de la vivienda habitual.", ERR_PRESVIV, -1));
                }
                if (basea.compareTo(BigDecimal.ZERO)> 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9034", "Base para calcular el tipo de retenci\u00f3n determinada antes de la regularizaci\u00f3n incompatible con la causa de regularizaci\u00f3n consignada.", ERR_BASEA, -1));
                }
                if (minperfaa.compareTo(BigDecimal.ZERO)> 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9035", "M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n incompatible con la causa de regularizaci\u00f3n consignada.", ERR_MINPERFAA, -1));
                }
                if (tipoa.compareTo(BigDecimal.ZERO)> 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9036", "Tipo de retenci\u00f3n aplicado con anterioridad a la regularizaci\u00f3n incompatible con la causa de regularizaci\u00f3n consignada.", ERR_TIPOA, -1));
                }
            }
            // Cause 10 follows the same exclusivity rule and the same ban on basea, minperfaa and
            // tipoa. It also rejects presviv with retrib under 33007.20 (R9041), and R9081 further
            // down rejects presviv with cause 10 at any retrib.
            if (causa[10]) {
                /** i */
                for (int i = 1; i <= 11; i++) {
                    if (causa[i] && i!=10) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                "R9037", "Ha seleccionado causas de regularizaci\u00f3n incompatibles entre s\u00ed.", ERR_CAUSA, 10));
                        break;
                    }
                }
                if (basea.compareTo(BigDecimal.ZERO)> 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9038", "Base para calcular el tipo de retenci\u00f3n determinada antes de la regularizaci\u00f3n incompatible con la causa de regularizaci\u00f3n consignada.", ERR_BASEA, -1));
                }
                if (minperfaa.compareTo(BigDecimal.ZERO)> 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9039", "M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n incompatible con la causa de regularizaci\u00f3n consignada.", ERR_MINPERFAA, -1));
                }
                if (tipoa.compareTo(BigDecimal.ZERO)> 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9040", "Tipo de retenci\u00f3n aplicado con anterioridad a la regularizaci\u00f3n incompatible con la causa de regularizaci\u00f3n consignada.", ERR_TIPOA, -1));
                }
                if (presviv && (retrib.compareTo(LIMITE_33007_CON_20) < 0)) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9041", "Si el perceptor ha comunicado que efect\u00faa pagos para el pr\u00e9stamo de su vivienda la causa de regularizaci\u00f3n no puede ser la improcedencia de reducci\u00f3n del tipo de retenci\u00f3n por pagos de pr\u00e9stamos destinados a la adquisici\u00f3n o rehabilitaci\u00f3n de su vivienda habitual.", ERR_PRESVIV, -1));
                }
            }
			// These minoration checks apply whatever cause is selected. With minorado set,
			// minopagoa must be non-zero, and it must not exceed either 660.14 or 2% of retriba
			// truncated to cents.
			if (minorado == true && minopagoa.compareTo(BigDecimal.ZERO)==0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9042", "Debe consignar el importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda antes de la regularizaci\u00f3n.", ERR_MINOPAGOA, -1));
            }
			// Example: retriba 30000 gives a limit of 600.00, so a minopagoa of 620 fails the 2%
			// test even though it is under 660.14.
			if ((minorado == true && (minopagoa.compareTo(BD66014) > 0 || minopagoa.compareTo(retriba.multiply(CERODOS).setScale(2, BigDecimal.ROUND_DOWN)) > 0))) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9044", "El importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda determinado antes de la regularizaci\u00f3n no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularizaci\u00f3n ni tampoco ser mayor de 660,14 euros.", ERR_MINORADO, -1));
            }
			// presviv with no earlier minoration is accepted only when cause 9 or cause 11 is
			// selected.
			if (causa[9] == false && causa[11] == false && presviv == true && minorado == false) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9045", "Si el perceptor ha comunicado que realiza pagos para el pr\u00e9stamo de su vivienda y antes de la regularizaci\u00f3n no se aplic\u00f3 minoraci\u00f3n por dicho concepto por pagos, la causa de regularizaci\u00f3n debe ser \"El perceptor ha comunicado que realiza pagos por pr\u00e9stamos destinados a la adquisici\u00f3n o rehabilitaci\u00f3n de su vivienda habitual\".", ERR_MINORADO, -1));
            }
			// Cause 11 must stand alone and excludes every pre-regularization amount or flag.
			// importea, basea, minperfaa, tipoa, retriba, rencemea, minorado and minopagoa must
			// all be zero or false.
			if (causa[11]) {
				/** i */
                for (int i = 1; i <= 11; i++) {
                    if (causa[i] && i!=11) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                "R9046", "Ha seleccionado causas de regularizaci\u00f3n incompatibles entre s\u00ed.", ERR_CAUSA, 11));
                        break;
                    }
                }
                if (importea.compareTo(BigDecimal.ZERO) > 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9051", "Retenciones totales anuales determinadas antes de la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n.", "causa", 11));
                }
                if (basea.compareTo(BigDecimal.ZERO)>0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9053", "Base para calcular el tipo de retenci\u00f3n determinada antes de la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n.", "causa", 11));
                }
                if (minperfaa.compareTo(BigDecimal.ZERO)>0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9054", "M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n.", "causa", 11));
                }
                if (tipoa.compareTo(BigDecimal.ZERO)>0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9055", "Tipo de retenci\u00f3n aplicado con anterioridad a la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n.", "causa", 11));
                }
				if (retriba.compareTo(BigDecimal.ZERO) > 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9047", "Retribuciones anuales consideradas con anterioridad a la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n.", "causa", 11));
                }
				if (rencemea) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9048", "Los rendimientos anteriores a la regularizaci\u00f3n fueron obtenidos en Ceuta o Melilla o la Palma incompatible con Otras causas de regularizaci\u00f3n.", "causa", 11));
                }
                if (minorado) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9049", "En alg\u00fan momento antes de la regularizaci\u00f3n se aplic\u00f3 minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda es incompatible con otras causas de regularizaci\u00f3n.", "causa", 11));
                }
                if (minopagoa.compareTo(BigDecimal.ZERO) != 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9050", "Importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda determinado antes de la regularizaci\u00f3n es incompatible con otras causas de regularizaci\u00f3n.", "causa", 11));
                }
             } else {
            	// Applies when cause 11 is not selected. percibido may not exceed retriba, retriba
            	// is required, and minperfaa is required unless cause 9 or cause 10 is set.
            	if (!causa[11]) {
            		if (retriba.compareTo(percibido) < 0) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                "R9056", "Las Retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.", "retriba", -1));
                    }
    			    if (retriba.compareTo(BigDecimal.ZERO)==0) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                "R9057", "Las retribuciones anuales consideradas con anterioridad a la regularizaci\u00f3n son obligatorias.", ERR_RETRIBA, -1));
                    }
    			    if (causa[9]==false && causa[10]==false ) {
    			    	if (minperfaa.compareTo(BigDecimal.ZERO)==0) {
                            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                                    "R9058", "M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n es obligatorio.", ERR_MINPERFAA, -1));
                        }
    			    }
            	}
			}
            // percibido is required with any regularization; the message wording depends on
            // whether the data came from a file.
            if (percibido.compareTo(BigDecimal.ZERO)==0) {
                if (!desdeFichero) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9059", "Las retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n son obligatorias.", ERR_PERCIBIDO, -1));
                } else {
                    // Mensaje específico para el caso de carga desde fichero
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                            "R9060", "Falta contenido en Retribuciones ya satisfechas.", ERR_PERCIBIDO, -1));
                }
            }
			// retrib must strictly exceed percibido. regularizacion divides by retrib - percibido,
			// so equal values would make that BigDecimal division throw ArithmeticException.
			if (retrib.compareTo(percibido) <= 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9061", "Las Retribuciones totales consignadas en Datos econ\u00f3micos (importes anuales) no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n.", ERR_RETRIB, -1));
            }
			/** i */
            int i = 1;
			// Scans from index 1 for the first selected cause; reaching causa.length means no
			// cause is set.
			while ((i < causa.length) && (causa[i] == false)) {
                i++;
            }
			if (i == causa.length) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9062", "No ha seleccionado ninguna causa de regularizaci\u00f3n.", ERR_CAUSA, -1));
            }
			// Causes 3 and 4 each require their own amount: conyuge for cause 3 and anualidades
			// for cause 4. calcular reads both, conyuge in the base reduction and anualidades in
			// the cuota split.
			if (causa[3] && perceptorBean.getValorAsBigDecimal("conyuge").compareTo(BigDecimal.ZERO)== 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9063", "No ha consignado el importe de la Pensi\u00f3n compensatoria a favor del c\u00f3nyuge.", "conyuge", -1));
            }
			if (causa[4] && perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO)==0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9064", "No ha consignado el importe de las Anualidades por alimentos a favor de hijos.", "anualidades", -1));
            }
			// Cause 5 is accepted only with situFam 3.
			if (causa[5] && situFam != 3) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9065", "Si selecciona como causa de regularizaci\u00f3n el cambio de la situaci\u00f3n familiar '2' a la situaci\u00f3n familiar '3', s\u00f3lo puede seleccionar situaci\u00f3n familiar '3'.", ERR_SITUFAM, -1));
            }
			// At most one of causes 6, 7 and 8 may be selected; any pair of them records R9066.
			if ((causa[6] && causa[7]) || (causa[6] && causa[8]) || (causa[7] && causa[8])) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9066", "Ha seleccionado dos causas de regularizaci\u00f3n incompatibles entre s\u00ed.", ERR_CAUSA, -1));
            }
			// Causes 6 to 8 must agree with the residence flags. Cause 6 needs resiceme false,
			// causes 7 and 8 need resiceme true, cause 8 also needs renceme false, and both 6 and
			// 8 need rencemea true.
			if (resiceme && causa[6]) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9068", "Si el contribuyente tiene su residencia habitual y efectiva en Ceuta o Melilla o la Palma, la causa de regularizaci\u00f3n no puede ser la p\u00e9rdida de la residencia habitual y efectiva en Ceuta o Melilla o la Palma.", ERR_CAUSA, 6));
            }
			if ((resiceme == false) && (causa[7] == true)) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9069", "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla o la Palma, la causa de regularizaci\u00f3n no puede ser la adquisici\u00f3n de la residencia habitual y efectiva en Ceuta o Melilla o la Palma.", ERR_CAUSA, 7));
            }
			if ((resiceme == false) && (causa[8] == true)) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9070", "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla o la Palma, la causa de regularizaci\u00f3n no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o la Palma por residentes en Ceuta o Melilla o la Palma.", "resiceme", -1));
            }
			if ((renceme == true) && (causa[8] == true)) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9071", "Si el contribuyente obtiene rendimientos en Ceuta o Melilla o la Palma, la causa de Regularizaci\u00f3n no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o la Palma.", ERR_CAUSA, 8));
            }
			if (rencemea == false && causa[6]==true) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9072", "Si el contribuyente no obten\u00eda rendimientos en Ceuta o Melilla o la Palma con anterioridad a la regularizaci\u00f3n, no podr\u00e1 seleccionar como causa de regularizaci\u00f3n la p\u00e9rdida de la residencia habitual y efectiva en Ceuta o Melilla o la Palma.", ERR_CAUSA, 6));
            }
			if (rencemea == false && causa[8]==true) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9073", "Si el contribuyente no obten\u00eda rendimientos en Ceuta o Melilla o la Palma con anterioridad a la regularizaci\u00f3n, la causa de \u00e9sta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o la Palma.", ERR_CAUSA, 8));
            }
			// Causes 9 and 10 require retrib to equal retriba. Any increase (R9079) or decrease
			// (R9080) must be handled as a separate regularization.
			if ((retrib.compareTo(retriba) > 0) && (causa[9] || causa[10])) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9079",
                        "La causa de regularizaci\u00f3n consignada es incompatible con el aumento del importe de las retribuciones totales anuales. En consecuencia, deber\u00e1n efectuarse dos regularizaciones sucesivas: la primera, por la causa consignada, sin considerar el aumento de " +
                                "retribuciones, y la segunda, por la causa de regularizaci\u00f3n correspondiente a dicho aumento.", ERR_CAUSA, 9));
            }
			if ((retrib.compareTo(retriba)<0) && (causa[9] || causa[10])) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9080", "La causa de regularizaci\u00f3n consignada es incompatible con la disminuci\u00f3n del importe de las retribuciones totales anuales. En consecuencia, deber\u00e1n efectuarse dos regularizaciones sucesivas: la primera, por la causa de regularizaci\u00f3n correspondiente a la disminuci\u00f3n de retribuciones, y la segunda, por la causa de regularizaci\u00f3n consignada.", ERR_CAUSA, 9));
            }
			// Cause 10 needs presviv off, and it needs either minorado set or a non-zero
			// minopagoa.
			if (causa[10] && presviv) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9081", "La causa de regularizaci\u00f3n consignada es incompatible con la activaci\u00f3n de la casilla de la pantalla de Datos Econ\u00f3micos relativa a los pagos por pr\u00e9stamos destinados a la vivienda habitual del perceptor. En consecuencia, deber\u00e1 desactivarse dicha casilla.", ERR_PRESVIV, -1));
            }
			if (causa[10] && minopagoa.compareTo(BigDecimal.ZERO)== 0 && !minorado) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9082", "Si la causa de regularizaci\u00f3n es la 10 debe indicar, que en alg\u00fan momento se aplic\u00f3 la minoraci\u00f3n por pagos y consignar el importe de la misma anteriormente determinado.", ERR_MINOPAGOA, -1));
            }
			// Without cause 10 and without presviv, minopagoa may not exceed 2% of percibido; this
			// bound is not truncated. Example: percibido 10000 allows up to 200.
			if (!causa[10] && presviv==false && minopagoa.compareTo(CERODOS.multiply(percibido))>0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9086", "El importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda determinado antes de la regularizaci\u00f3n no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n.", ERR_MINOPAGOA, -1));
            }
		} else { // sin regularizacion
			// Without regularization, every pre-regularization field must be empty: percibido,
			// retenido, retriba, importea, rencemea, basea, minperfaa, tipoa, minorado and
			// minopagoa.
			if (percibido.compareTo(BigDecimal.ZERO) > 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9087", "Retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada.", ERR_PERCIBIDO, -1));
            }
			if (perceptorBean.getValorAsBigDecimal("retenido").compareTo(BigDecimal.ZERO) > 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9088", "Retenciones e ingresos a cuenta ya practicados incompatible con Regularizaci\u00f3n no cumplimentada.", "retenido", -1));
            }
			if (retriba.compareTo(BigDecimal.ZERO) > 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9089", "Retribuciones anuales consideradas con anterioridad a la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada.", "retriba", -1));
            }

			if (importea.compareTo(BigDecimal.ZERO) > 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9090", "Retenciones totales anuales determinadas antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada.", "importea", -1));
            }
			if (rencemea) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9077", "Los rendimientos anteriores a la regularizaci\u00f3n fueron obtenidos en Ceuta o Melilla o la Palma incompatible con Regularizaci\u00f3n no cumplimentada.", ERR_CAUSA, -1));
            }
			if (basea.compareTo(BigDecimal.ZERO) > 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9091", "Base para calcular el tipo de retenci\u00f3n determinada antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada.", ERR_BASEA, -1));
            }
			if (minperfaa.compareTo(BigDecimal.ZERO) > 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9092", "M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada.", ERR_MINPERFAA, -1));
            }
			if (tipoa.compareTo(BigDecimal.ZERO) > 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9093", "Tipo de retenci\u00f3n aplicado con anterioridad a la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada.", ERR_TIPOA, -1));
            }
			if (minorado == true) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9075", "Minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada.", ERR_MINORADO, -1));
            }
			if (minopagoa.compareTo(BigDecimal.ZERO) != 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9076", "Importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada.", "minopago", -1));
            }
            /** i */
            int i = 1;
			while (i <= causa.length && causa[i]) {
                i++;
            }
			if (i == causa.length) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9078", "Si no hay Regularizaci\u00f3n no puede seleccionar ninguna causa de Regularizaci\u00f3n.", ERR_CAUSA, -1));
            }
        }// fin si regularizacion

		// Returns true only when the bean's error list is empty. The errors stay on the bean and
		// can be read through getErrores.
		return perceptorBean.getErr().isEmpty();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calcular(PerceptorBean perceptorBean) {

		// Each step reads keys written by the steps above it, so the order matters. The sequence
		// is expenses and rnt, red20 from rnt, rntredu, the fixed reductions, the personal and
		// family minimum, base, cuota, ceumeli, minopago and diferenciapositiva, tipo, and finally
		// importe.
		calculosGastosDeducibles(perceptorBean);// gastos

		rendimientoNetoTrabajo(perceptorBean);// rendimiento

		reduccionPorObtencionDeRendimientosDelTrabajo(perceptorBean);// reduccion por rendimientos del trabajo

		// rntredu needs both otrosgastos from calculosGastosDeducibles and red20 from the step
		// just above.
		rendimientoNetoReducido(perceptorBean);// rendimiento neto reducido

		// pension, hijos and desem are not part of rntredu. They are set here for the base
		// reduction and for the exemption and limit thresholds computed afterwards.
		reduccionPensionistaDeLaSSOClasesPasivas(perceptorBean);// reduccion por ser pensionista

		reduccionMasDe2Descendientes(perceptorBean);// reduccion por mas de 2 hijos

		reduccionPorSerDesempleado(perceptorBean);// reduccion por ser desempleado

		// minimoPersonalYFamiliar reads descendientesOrdenados by index, and only
		// ordenarDescendientes fills that list. That happens inside validar, so validar must
		// already have run on this bean.
		minimoPersonalYFamiliar(perceptorBean);// minimo personal y familiar

		baseParaCalcularElTipoDeretencion(perceptorBean);//base para calcular tipo de retencion

		// cuota becomes zero when the income is exempt. Otherwise it is the difference of two
		// scale results, possibly cut by the 43% limit.
		cuotaDeRetencion(perceptorBean);// cuota de retencion

		// Sets ceumeli, which the next two steps and regularizacion read, so this step must run
		// before them.
		tipoPrevioRetencion(perceptorBean);// tipo previo de retencion

		aplicacionReduccionPagoPrestamos(perceptorBean);// aplicacion reduccion pagos prestamos

		tipoDeRetencionAplicable(perceptorBean);// tipo de retencion aplicable

		importeAnualRetencionesIngresosACuenta(perceptorBean);// importe anual retenciones ingresos a cuenta

        // regularizacion is read, not recomputed; it holds whatever setRegularizacion wrote during
        // validar.
        boolean regularizacion = (Boolean) perceptorBean.getValor("regularizacion");
		if (regularizacion) {

			// Adds importereg, minopago and tiporeg to the bean and overwrites importe, starting
			// from the cuota computed above.
			regularizacion(perceptorBean);

        }

    }

    /**
     * Regularizacion.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void regularizacion(PerceptorBean perceptorBean) {
		/** IMPORTE REGULARIZADO */
		/** causa */
        boolean[] causa = (boolean[]) perceptorBean.getValor(ERR_CAUSA);

		/** rencemea */
        Boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");

		/** resiceme */
        Boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");

		/** renceme */
        Boolean renceme = (Boolean) perceptorBean.getValor("renceme");

		/** ceumeli */
        Boolean ceumeli = (Boolean) perceptorBean.getValor("ceumeli");

		/** retrib */
        BigDecimal retrib = perceptorBean.getValorAsBigDecimal(ERR_RETRIB);

		/** retriba */
        BigDecimal retriba = perceptorBean.getValorAsBigDecimal(ERR_RETRIBA);

		/** percibido */
        BigDecimal percibido = perceptorBean.getValorAsBigDecimal(ERR_PERCIBIDO);

		/** cuota */
        BigDecimal cuota = perceptorBean.getValorAsBigDecimal("cuota");

		// The five branches pick how cuota is spread over the year according to ceumeli, rencemea,
		// resiceme and renceme. In a1 the part already paid carries the full cuota rate and the
		// rest 40% of it; a2 and a3 do the reverse; a4 applies 40% throughout; a5 keeps cuota.
		// Example a1: cuota 2000, retrib 20000, percibido 5000 gives 5000 × 0.1 + 15000 × 0.04 =
		// 1100.
		if ((ceumeli && !rencemea) && (causa[7] || causa[11])) {// a1
			// aux1
            BigDecimal aux1 = percibido.multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			// aux2
            BigDecimal aux2 = (retrib.subtract(percibido))
                            .multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			// importereg keeps the unrounded sum of the two products, whose ratios were taken to
			// 10 decimals; only tiporeg and importe are truncated or rounded later.
			perceptorBean.setValor("importereg", aux1.add(aux2));

			perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " / " + retrib
                    + ") + (" + retrib + " - " + percibido + ") * (" + cuota
                    + " * 0.40) / " + retrib + " = " + perceptorBean.getValor("importereg"));

        } else if ((resiceme && !renceme) && (rencemea && (causa[8] || causa[11]))) {// a2
			// aux1
            BigDecimal aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
					
			// aux2
            BigDecimal aux2 =
                    (retrib.subtract(percibido)).multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			// a2: percibido at 40% of the cuota rate and the remaining retribution at the full
			// rate. a3 below uses the same formula for cause 6 when the perceptor neither resides
			// in nor earns in the zone any longer.
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * ("
                        + cuota + " * 0.40) / " + retrib + " + (" + retrib + " - "
                        + percibido + ") * " + cuota + " / " + retrib + " = "
                        + perceptorBean.getValor("importereg"));

        } else if ((!resiceme && !renceme) && (rencemea && causa[6])) {// a3
			// aux1
            BigDecimal aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
					
			// aux2
            BigDecimal aux2 = (retrib.subtract(percibido)).multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
					perceptorBean.setValor("importereg", aux1.add(aux2));
            
            perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * ("
                        + cuota + " * 0.40) / " + retrib + " + (" + retrib + " - "
                        + percibido + ") * " + cuota + " / " + retrib + " = "
                        + perceptorBean.getValor("importereg"));

        } else if ((ceumeli) && (rencemea)) {// a4

			// a4: both periods take 40% of cuota, so no percibido split is needed.
			perceptorBean.setValor("importereg", cuota.multiply(BD040));

			perceptorBean.escribirDesarrollo("IMPORTEREG = " + cuota + " * 0,40");

        } else {// a5

			// a5: importereg is cuota unchanged.
			perceptorBean.setValor("importereg", cuota);
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + cuota);

        }

		/** MINOPAGO - HASTA: TIPOREG */

		/** aux1 */
        BigDecimal aux1 = null;

		/** aux2 */
        BigDecimal aux2 = null;

		/** resul */
        BigDecimal resul;

		/** presviv */
        Boolean presviv = (Boolean) perceptorBean.getValor(ERR_PRESVIV);

		/** minorado */
        Boolean minorado = (Boolean) perceptorBean.getValor(ERR_MINORADO);

		/** minopagoa */
        BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal(ERR_MINOPAGOA);

		// Block a1 covers regularizations in which none of causes 1 to 8 is selected. Here
		// minopago moves by 2% of the retribution still to be paid, retrib - percibido.
		if ((causa[1] == false) && (causa[2] == false) && (causa[3] == false)
                && (causa[4] == false) && (causa[5] == false) && (causa[6] == false)
                && (causa[7] == false) && (causa[8] == false)) {// a1

			// a1.1, cause 9 with presviv and retrib under 33007.20: 2% of the remaining
			// retribution is added to minopagoa when minorado is set, and is used on its own
			// otherwise. Example: retrib 20000, percibido 5000, minopagoa 100 with minorado gives
			// 100 + 300 = 400.
			if ((causa[9] == true && presviv) && retrib.compareTo(LIMITE_33007_CON_20) < 0) {// a1.1
				/** aux */
				BigDecimal aux = retrib.subtract(percibido);
				if (minorado) {
					perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * ("
                            + retrib + " -\u0096 " + percibido + ") = "
                            + perceptorBean.getValor("minopago"));
                } else {
					perceptorBean.setValor("minopago", aux.multiply(CERODOS));
					perceptorBean.escribirDesarrollo("MINOPAGO = 2% * ("
                            + retrib + " -\u0096 " + percibido + ") = "
                            + perceptorBean.getValor("minopago"));
				}
			} else if ((causa[10] == true) && (minorado) && (presviv == false)) {// a1.2

				/** aux */
                BigDecimal aux = retrib.subtract(percibido).multiply(CERODOS);

				// a1.2, cause 10: the same 2% is taken off minopagoa, which can leave minopago
				// negative; validarPostCalculos reports that as R9085. Example: minopagoa 100 with
				// retrib - percibido 10000 gives 100 - 200 = -100.
				perceptorBean.setValor("minopago", minopagoa.subtract(aux));
				perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * ("
                        + retrib + " -\u0096 " + percibido + ") = "
                        + perceptorBean.getValor("minopago"));

            } else if ((causa[11] == true && presviv)
                                && retrib.compareTo(LIMITE_33007_CON_20) < 0) {// a1.3
				// a1.3, cause 11 with presviv and retrib under the limit: minopago starts from
				// zero and ignores minopagoa.
				aux1 = retrib.subtract(percibido);

				perceptorBean.setValor("minopago", aux1.multiply(CERODOS));
				perceptorBean.escribirDesarrollo("MINOPAGO = 2% * (" + retrib
                        + " "
                        + "\u0096 " + percibido + ") = "
                        + perceptorBean.getValor("minopago"));

            } else {// a1.4

				// a1.4: every other combination gets 0.00.
				perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
				perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");

            }

        } else { // IF 1
			/** CALCULO DE MINOPAGO */
            if (minorado && presviv && (retrib.compareTo(LIMITE_33007_CON_20) < 0)) {// a2.1
					/** aux */
                    BigDecimal aux = retrib.subtract(retriba).abs();
				// a2.1 moves minopagoa by 2% of the change in annual retribution, retrib against
				// retriba, in whichever direction it changed. Example: retriba 20000, retrib 22000
				// and minopagoa 400 give 440; the reverse change gives 360.
				if (retrib.compareTo(retriba) > 0) {
						perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));
						perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * ("
                                + retrib + " -\u0096 " + retriba + ") = "
                                + perceptorBean.getValor("minopago"));
                } else if (retrib.compareTo(retriba) < 0) {
						perceptorBean.setValor("minopago", minopagoa.subtract(aux.multiply(CERODOS)));
						perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa
                                + " - 2% * (" + retriba + " \u0096- " + retrib + ") = "
                                + perceptorBean.getValor("minopago"));

                } else { // retriba igual a retrib
						perceptorBean.setValor("minopago", minopagoa);
						perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
					}
				} else if (minorado && !presviv) {// a2.2
					// a2.2: without presviv, the earlier minopagoa is carried over unchanged.
					perceptorBean.setValor("minopago", minopagoa);
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);

            } else {// a2.3
					// a2.3: an unscaled zero; the truncation below gives it two decimals.
					perceptorBean.setValor("minopago", BigDecimal.ZERO);
					perceptorBean.escribirDesarrollo("MINOPAGO = 0  ");
				}
		} // IF 1
		// 1.ctrl
		if (presviv && (perceptorBean.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.PORCENTAJE2) > 0)) {
			// With presviv, minopago is capped at PerceptorBeanTipos.PORCENTAJE2 before it is
			// truncated.
			perceptorBean.setValor("minopago", PerceptorBeanTipos.PORCENTAJE2);
			perceptorBean.escribirDesarrollo("MINOPAGO = 2,00%*33.007,20 = "
                    + perceptorBean.getValor("minopago"));
		}
		// 2.ctrl: truncar
		perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		/** aux */
		BigDecimal aux = CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, BigDecimal.ROUND_HALF_UP);
		// Independent cap: 2% of 33007.20 is 660.144, rounded to 660.14, the same figure validar
		// allows for minopagoa. This cap applies with or without presviv, but it never raises a
		// negative minopago.
		if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(aux) > 0) {
			perceptorBean.setValor("minopago", aux);
		}
		aux = null;
		/** tiporeg, hasta importe regularizado */
		/** dividendo */
		BigDecimal dividendo = (perceptorBean.getValorAsBigDecimal("importereg").subtract(perceptorBean
                        .getValorAsBigDecimal("retenido")).subtract(perceptorBean.getValorAsBigDecimal("minopago")));

		/** divisor */
        BigDecimal divisor = (retrib.subtract(percibido));

		// The divisor is the retribution still to be paid, which validar's R9061 keeps positive.
		// The quotient keeps 10 decimals and movePointRight(2) turns it into a percentage.
		// Example: importereg 1100, retenido 300, minopago 0 over 15000 gives 5.3333333333, later
		// truncated to 5.33.
		resul = (dividendo.divide(divisor, 10, BigDecimal.ROUND_HALF_UP));

		perceptorBean.setValor("tiporeg", resul.movePointRight(2));

		perceptorBean.escribirDesarrollo("TIPOREG = [( "
                        + perceptorBean.getValorAsBigDecimal("importereg")
                        + " - "
                        + perceptorBean.getValorAsBigDecimal("retenido")
                        + " - "
                        + perceptorBean.getValorAsBigDecimal("minopago")
                        + ") / (" + retrib + " - " + percibido
                        + ")] * 100 = " + perceptorBean.getValor("tiporeg"));

        dividendo = null;
        divisor = null;
        resul = null;
		/** CONTROL DE TIPOREG */
		if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0) {
			// A negative rate, which occurs when retenido plus minopago exceed importereg, is
			// floored at zero.
			perceptorBean.setValor("tiporeg", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("TIPOREG = 0,00");
		}
        // Truncates to two decimals and never rounds up, so 5.339 becomes 5.33.
        perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg") .setScale(2,
                        BigDecimal.ROUND_DOWN));

		perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValor("tiporeg"));

		/** CONTROL DE TIPOREG: maximos y minimos */
		/** situPer */
        int situPer = (Integer) perceptorBean.getValor("situper");

		/** contrato */
        int contrato = (Integer) perceptorBean.getValor("contrato");

		// With ceumeli, the Ceuta maximum applies when rencemea is also set; otherwise the general
		// maximum applies. Only when the rate is under that maximum do the situPer 1 contract
		// minima (contrato 3 and 2) raise it, using the Ceuta minima. Without ceumeli, the general
		// maximum and the general minima are used.
		if (ceumeli) {
			// control 1
			if (rencemea && (perceptorBean.getValorAsBigDecimal("tiporeg")
                            .compareTo(PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD)> 0)) {
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD);

				perceptorBean.escribirDesarrollo("TIPOREG = 19,00");

			} // fin control 1
			else {
				// control 2
				if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD) > 0) {

					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD);

					perceptorBean.escribirDesarrollo("TIPOREG = 47,00 ");

				} // fin control 2
				else { if (situPer == 1 && contrato == 3) {
						// max() only raises the rate: a rate already above the minimum is kept,
						// although the trace line is written in either case.
						perceptorBean.setValor("tiporeg",
                                        perceptorBean.getValorAsBigDecimal("tiporeg")
                                        .max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));

                        perceptorBean.escribirDesarrollo("TIPOREG = 6,00");

                    } else if (situPer == 1 && contrato == 2) {
						perceptorBean.setValor(
                                        "tiporeg",
                                                perceptorBean.getValorAsBigDecimal("tiporeg")
                                                .max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));

                        perceptorBean.escribirDesarrollo("TIPOREG = 0,80");

                    } // fin control 3

                }
            }

        } // fin ctrl zonas
		else { // control maximo
			if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD) > 0) {
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD);

				perceptorBean.escribirDesarrollo("TIPOREG = 47,00");

			} // fin control maximo
			else { if (situPer == 1 && contrato == 3) {
					perceptorBean.setValor("tiporeg",
                                    perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));

                    perceptorBean.escribirDesarrollo("TIPOREG = 15,00");

                } else if (situPer == 1 && contrato == 2) {
					perceptorBean.setValor(
                                    "tiporeg",
                                            perceptorBean.getValorAsBigDecimal("tiporeg")
                                            .max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));

                    perceptorBean.escribirDesarrollo("TIPOREG = 2,00");

                } // fin control 3

            }
        } perceptorBean.setValor("importe", (retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("tiporeg"))).movePointLeft(2)
                        .add(perceptorBean.getValorAsBigDecimal("retenido")).setScale(2, BigDecimal.ROUND_HALF_UP));

		// importe is the rate applied to the remaining retribution plus what was already withheld,
		// rounded half-up to cents. Example: 15000 × 5.33 / 100 + 300 = 1099.50.
		perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR ({[(" + retrib + " \u0096 "
                        + percibido + ") * " + perceptorBean.getValorAsBigDecimal("tiporeg")
                        + "] / 100 + " + perceptorBean.getValorAsBigDecimal("retenido") + ") = "
                        + perceptorBean.getValor("importe"));

		/** LOGICA TIPOREG LÍMITES REGULARIZADO */
		if (!causa[5] && !causa[6] && !causa[7] && !causa[8] && !causa[9] && !causa[10] && !causa[11]) {

			/** revisar */
            boolean revisar = false;

			/** diferencia */
            BigDecimal diferencia = perceptorBean.getValorAsBigDecimal("basea")
                            .subtract(perceptorBean.getValorAsBigDecimal("minperfaa"))
                            .compareTo(BigDecimal.ZERO) > 0 ? perceptorBean.getValorAsBigDecimal("basea")
                                            .subtract(perceptorBean.getValorAsBigDecimal("minperfaa")) : BigDecimal.ZERO;

			// Only when causes 5 to 11 are all unselected is the rise in withholding limited by
			// the rise in base minus minimum. diferencia is the earlier basea - minperfaa, floored
			// at zero, and the trace shows it with whatever sign the subtraction had.
			perceptorBean.escribirDesarrollo("DIFERENCIA = " + perceptorBean.getValorAsBigDecimal("basea") + " \u0096 "
                            + perceptorBean.getValorAsBigDecimal("minperfaa") + " = " + diferencia);

			/** increimporte */
            BigDecimal increimporte = BigDecimal.ZERO;
			/** increbasemin */
            BigDecimal increbasemin = BigDecimal.ZERO;
			// When the current base - minperfa has not grown past diferencia, the regularized rate
			// may not exceed the earlier tipoa. revisar then makes the block below reapply the
			// minima and rebuild importe from the new rate.
			if (diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean
                                .getValorAsBigDecimal("minperfa"))) >= 0
                            && perceptorBean.getValorAsBigDecimal("tiporeg")
                                            .compareTo(perceptorBean.getValorAsBigDecimal("tipoa")) > 0) {

				// tipoa is copied as entered, without truncation; the minima in the revisar block
				// may still raise it.
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tipoa"));
				perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValorAsBigDecimal("tipoa"));
				revisar = true;
			} else { if (diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base")
                        .subtract(perceptorBean.getValorAsBigDecimal("minperfa"))) < 0
                        && perceptorBean.getValorAsBigDecimal("importea")
                                        .compareTo(perceptorBean.getValorAsBigDecimal("importe")) < 0) {

                    // When base - minperfa has grown, the rise of importe over importea is held to
                    // that growth. Example: base - minperfa 9450 with diferencia 9000 gives
                    // increbasemin 450; importea 1000 and importe 1600 give increimporte 600, so
                    // importe becomes 1450.
                    increimporte = perceptorBean.getValorAsBigDecimal("importe")
                            .subtract(perceptorBean.getValorAsBigDecimal("importea"));

                    perceptorBean.escribirDesarrollo("INCREIMPORTE = " + perceptorBean.getValorAsBigDecimal("importe") + " - "
                                    + perceptorBean.getValorAsBigDecimal("importea"));

                    increbasemin = ((perceptorBean.getValorAsBigDecimal("base")
                                    .subtract(perceptorBean.getValorAsBigDecimal("minperfa")))
                            .subtract(diferencia));

                    perceptorBean.escribirDesarrollo("INCREBASEMIN = " + perceptorBean.getValorAsBigDecimal("base")
                                    + " - " + perceptorBean.getValorAsBigDecimal("minperfa") + " - "
                                    + diferencia + " = " + increbasemin);

                    // revisar is set only when the cap actually bites. When increimporte is within
                    // increbasemin, importe and tiporeg keep the values computed above.
                    if (increimporte.compareTo(increbasemin) > 0) {
						revisar = true;

                        perceptorBean.setValor("importe",
                                    perceptorBean.getValorAsBigDecimal("importea").add(increbasemin));

                        perceptorBean.escribirDesarrollo("IMPORTE = " + perceptorBean.getValorAsBigDecimal("importea") + " + "
                                        + increbasemin + " = " + perceptorBean.getValor("importe"));

                        // The rate is rederived from the capped importe over the same remaining
                        // retribution. A non-negative result is truncated and importe is rebuilt
                        // from it, so truncation can leave importe slightly under the cap.
                        perceptorBean.setValor("tiporeg", ((perceptorBean.getValorAsBigDecimal("importe")
                                        .subtract(perceptorBean.getValorAsBigDecimal("retenido")))
                                .divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP)).movePointRight(2));

                        perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importe")
                                        + " - " + perceptorBean.getValorAsBigDecimal("retenido") + ") / ("
                                        + retrib + " - " + percibido
                                        + ")] * 100  = " + perceptorBean.getValor("tiporeg"));

                        // A negative rate becomes zero and skips the rebuild here. The revisar
                        // block then rebuilds importe as retenido plus zero, unless a contract
                        // minimum raises the rate first.
                        if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0) {
							perceptorBean.setValor("tiporeg", BigDecimal.ZERO);
							perceptorBean.escribirDesarrollo("TIPOREG = 0");
                        } else {
							perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg")
                                            .setScale(2, BigDecimal.ROUND_DOWN));

							perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValor("tiporeg"));

                            perceptorBean.setValor("importe", retrib.subtract(percibido)
                                            .multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2)
                                            .add(perceptorBean.getValorAsBigDecimal("retenido")));

							perceptorBean.escribirDesarrollo("IMPORTE = [( " + retrib + " - "
                                            + percibido + ") * " + perceptorBean.getValorAsBigDecimal("tiporeg")
                                            + "] / 100  + " + perceptorBean.getValorAsBigDecimal("retenido")
                                            + " = " + perceptorBean.getValor("importe") + " = " + perceptorBean.getValor("importe"));

							// una vez ajustado el importe
                            increimporte = perceptorBean.getValorAsBigDecimal("importe")
                                    .subtract(perceptorBean.getValorAsBigDecimal("importea"));

                            perceptorBean.escribirDesarrollo("INCREIMPORTE = " + perceptorBean.getValorAsBigDecimal("importe")
                                            + " - " + perceptorBean.getValorAsBigDecimal("importea")
                                            + " = " + increimporte);

                        }
						// If the rebuilt importe still exceeds the cap, the rate is computed once
						// more from importea + increbasemin and truncated. importe itself is
						// rebuilt from that rate in the revisar block.
						if (increimporte.compareTo(increbasemin) > 0
                                && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) > 0) {
                            perceptorBean.setValor("tiporeg", ((perceptorBean.getValorAsBigDecimal("importea")
                                            .add(increbasemin)).subtract(perceptorBean.getValorAsBigDecimal("retenido")))
                                    .divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP)
                                    .movePointRight(2));

                            perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importea")
                                            + " + " + increbasemin + " - "
                                            + perceptorBean.getValorAsBigDecimal("retenido")
                                            + ") / (" + perceptorBean.getValorAsBigDecimal("retrib") + " - "
                                            + percibido + ")] * 100 = " + perceptorBean.getValor("tiporeg"));

							// truncar
							perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg")
                                            .setScale(2, BigDecimal.ROUND_DOWN));

							perceptorBean.escribirDesarrollo("TIPOREG = TRUNCAR (TIPOREG) = "
                                            + perceptorBean.getValor("tiporeg"));

                        }
					}
				}

				increimporte = null;
				increbasemin = null;
                diferencia = null;
			}
			// CONTROL TIPO REGULARIZACION

			if (revisar) {
				// Only the minima are reapplied here. A tipoa or capped rate below the contract
				// minimum for situPer 1 is raised, but the maxima are not checked again.
				if (ceumeli) {
                    /** CONTROL CEUTA Y MELILLA */
					if (situPer == 1 && contrato == 3) {
					    
						if (perceptorBean.getValorAsBigDecimal("tiporeg")
                                        .compareTo(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA) < 0) {
							perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA);

							perceptorBean.escribirDesarrollo("TIPOREG = 6,00");
                        }
                    }
					else if (situPer == 1 && contrato == 2) {

						if (perceptorBean.getValorAsBigDecimal("tiporeg")
                                        .compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA) < 0) {
							perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA);

							perceptorBean.escribirDesarrollo("TIPOREG = 0,80");

						}
					}
                } else { /** CONTROL GENERAL */
					if (situPer == 1 && contrato == 3) {
						if (perceptorBean.getValorAsBigDecimal("tiporeg")
                                        .compareTo(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES) < 0) {
							perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES);

							perceptorBean.escribirDesarrollo("TIPOREG = 15");

						}
					} else if (situPer == 1 && contrato == 2) {

						if (perceptorBean.getValorAsBigDecimal("tiporeg")
                                        .compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS) < 0) {
							perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS);

							perceptorBean.escribirDesarrollo("TIPOREG = 2");
                        }

                    }

                }

				// importe is rebuilt from the final rate without rounding; the setScale at the end
				// of this block rounds it half-up to cents.
				perceptorBean.setValor("importe", (retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2)
                                .add(perceptorBean.getValorAsBigDecimal("retenido")));

				perceptorBean.escribirDesarrollo("IMPORTE = {[ ( " + perceptorBean.getValorAsBigDecimal("retrib") + " - "
                                + perceptorBean.getValorAsBigDecimal("percibido") + ") * "
                                + perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100 } + "
                                + perceptorBean.getValorAsBigDecimal("retenido") + " = "
                                + perceptorBean.getValor("importe"));
			}

			// This rounding runs on every path through the causes 5 to 11 block; on other paths
			// importe already carries the rounding applied after the maxima and minima.
			perceptorBean.setValor("importe",
                            perceptorBean.getValorAsBigDecimal("importe").setScale(2, BigDecimal.ROUND_HALF_UP));
        } // fin si no hay causas 5 a 11
    }

    /**
     * Importe anual retenciones ingresos a cuenta.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void importeAnualRetencionesIngresosACuenta(PerceptorBean perceptorBean) {
		// The annual amount is retrib × tipo / 100, rounded half-up to cents. Example: 20000 ×
		// 7.61 / 100 = 1522.00.
		perceptorBean.setValor("importe",
                    ((perceptorBean.getValorAsBigDecimal("retrib").multiply(perceptorBean.getValorAsBigDecimal("tipo")))
                            .movePointLeft(2)).setScale(2, BigDecimal.ROUND_HALF_UP));

		perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR1(( "
                        + perceptorBean.getValorAsBigDecimal("retrib") + " * "
                        + perceptorBean.getValorAsBigDecimal("tipo") + ") / 100 = "
                        + perceptorBean.getValor("importe"));
    }

    /**
     * Tipo de retencion aplicable.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void tipoDeRetencionAplicable(PerceptorBean perceptorBean) {
		// tipo is diferenciapositiva as a percentage of retrib, kept to 10 decimals and then
		// truncated to two. Example: 1523 / 20000 = 0.07615, giving 7.61. A retrib of zero would
		// make the division throw ArithmeticException; validar rejects it with R9025.
		perceptorBean.setValor("tipo", ((perceptorBean.getValorAsBigDecimal("diferenciapositiva").divide(perceptorBean
                        .getValorAsBigDecimal("retrib"), 10, BigDecimal.ROUND_HALF_UP)).movePointRight(2)
                        .setScale(2, BigDecimal.ROUND_DOWN)));

		perceptorBean.escribirDesarrollo("TIPO = TRUNCAR(( "
                        + perceptorBean.getValorAsBigDecimal("diferenciapositiva") + " / "
                        + perceptorBean.getValorAsBigDecimal("retrib") + ") * 100) = "
                        + perceptorBean.getValor("tipo"));

		/** situPer */
        int situPer = (Integer) perceptorBean.getValor("situper");

		/** contrato */
        int contrato = (Integer) perceptorBean.getValor("contrato");

		// Only situPer 1 with contrato 3 or 2 gets a floor, and max() keeps a higher computed
		// rate. ceumeli selects the Ceuta minima instead of the general ones. Unlike
		// regularizacion, this step applies no maximum.
		if ((Boolean) perceptorBean.getValor("ceumeli")) {

			if (situPer == 1 && contrato == 3) {
				perceptorBean.setValor("tipo",
                                perceptorBean.getValorAsBigDecimal("tipo")
                                .max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));

				perceptorBean.escribirDesarrollo("TIPO = 6,00");

            } else if (situPer == 1 && contrato == 2) {
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo")
                                .max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));

				perceptorBean.escribirDesarrollo("TIPO = 0,80");

			} // fin ctrlzonas
        } else { if (situPer == 1 && contrato == 3) {
				perceptorBean.setValor("tipo",
                                perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));

				perceptorBean.escribirDesarrollo("TIPO = 15,00");
			} else if (situPer == 1 && contrato == 2) {
				perceptorBean.setValor("tipo",
                                perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));

				perceptorBean.escribirDesarrollo("TIPO = 2,00");

            } // fin ctrlzonas
        }
    }

    /**
     * Aplicacion reduccion pagos prestamos.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void aplicacionReduccionPagoPrestamos(PerceptorBean perceptorBean) {
		// minopago is 2% of retrib only when presviv is set and retrib is below 33007.20, then
		// truncated to cents. Example: retrib 20000 gives 400.00; a retrib of 33007.20 or more
		// gives 0.00.
		if (perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_33007_CON_20) < 0
                        && (Boolean) perceptorBean.getValor("presviv")) {
			perceptorBean.setValor("minopago", (perceptorBean.getValorAsBigDecimal("retrib").multiply(CERODOS)));
			perceptorBean.escribirDesarrollo("MINOPAGO = 2,00% * " + perceptorBean.getValorAsBigDecimal("retrib")
                            + " = " + perceptorBean.getValor("minopago"));
        } else {
			perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");

        } perceptorBean.setValor("minopago", (perceptorBean.getValorAsBigDecimal("minopago")
                        .setScale(2, BigDecimal.ROUND_DOWN)));
		perceptorBean.escribirDesarrollo("MINOPAGO = TRUNCAR (MINOPAGO) = "
                        + perceptorBean.getValor("minopago"));

		// With ceumeli the minoration is taken from 40% of cuota rather than from the whole cuota,
		// and the result is floored at zero. Example: cuota 1923 and minopago 400 give 1523
		// without ceumeli and 369.20 with it.
		if ((Boolean) perceptorBean.getValor("ceumeli")) {
			perceptorBean.setValor("diferenciapositiva", (perceptorBean.getValorAsBigDecimal("cuota")
                            .multiply(BD040).subtract(perceptorBean.getValorAsBigDecimal("minopago"))));
			perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = ("
                        + perceptorBean.getValorAsBigDecimal("cuota") + " * 0.40) - "
                        + perceptorBean.getValorAsBigDecimal("minopago") + " = "
                        + perceptorBean.getValor("diferenciapositiva"));

        } else {
			perceptorBean.setValor("diferenciapositiva", (perceptorBean.getValorAsBigDecimal("cuota")
                            .subtract(perceptorBean.getValorAsBigDecimal("minopago"))));
			perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = "
                        + perceptorBean.getValorAsBigDecimal("cuota") + " - "
                        + perceptorBean.getValorAsBigDecimal("minopago") + " = "
                        + perceptorBean.getValor("diferenciapositiva"));
		}
		if (perceptorBean.getValorAsBigDecimal("diferenciapositiva").compareTo(BigDecimal.ZERO) < 0) {
			perceptorBean.setValor("diferenciapositiva", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("DIFERENCIAPOSITIVA = 0,00 ");
        }
    }

    /**
     * Tipo previo de retencion.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void tipoPrevioRetencion(PerceptorBean perceptorBean) {
		// ceumeli is true only when both resiceme and renceme are set. It is derived here rather
		// than taken from input, and aplicacionReduccionPagoPrestamos, tipoDeRetencionAplicable
		// and regularizacion all read it.
		perceptorBean.setValor("ceumeli",
                    (((Boolean) perceptorBean.getValor("resiceme")).booleanValue()
                            && ((Boolean) perceptorBean.getValor("renceme")).booleanValue()));
		if ((Boolean) perceptorBean.getValor("ceumeli")) {
			// cuotacm is half the cuota. Dividing by 2.00 always has an exact decimal result, so
			// calling divide without a scale cannot throw here.
			perceptorBean.setValor("cuotacm", perceptorBean.getValorAsBigDecimal("cuota").divide(BD2));

        } else {
			perceptorBean.setValor("cuotacm", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));

		}
    }

    /**
     * Cuota de retencion.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void cuotaDeRetencion(PerceptorBean perceptorBean) {
		// Sets exentos first. When exempt, the rest of the cuota calculation is skipped and tipo
		// is zeroed, although tipoDeRetencionAplicable later recomputes tipo from
		// diferenciapositiva and may raise it to a contract minimum.
		rendimientosExentosDeRetencion(perceptorBean);

		if ((Boolean) perceptorBean.getValor("exentos")) {// FINALIZA CALCULO
            perceptorBean.setValor("cuota", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.setValor("tipo", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));

			perceptorBean.escribirDesarrollo("CUOTA = 0,00 ");
			perceptorBean.escribirDesarrollo("TIPO = 0,00");

        } else {
			rendimientosSujetosARetencion(perceptorBean);
		}
    }

    /**
     * Rendimientos sujetos a retencion.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void rendimientosSujetosARetencion(PerceptorBean perceptorBean) {

		/** CALCULO DE LA CUOTA RETENCION */

		/** base1 */
        BigDecimal base1 = BigDecimal.ZERO;
		/** base2 */
        BigDecimal base2 = BigDecimal.ZERO;
		/** cuota1_1 */
        BigDecimal cuota1_1 = BigDecimal.ZERO;
		/** cuota1_2 */
        BigDecimal cuota1_2 = BigDecimal.ZERO;
		/** limite */
        BigDecimal limite = BigDecimal.ZERO;

		// Calculo: cuota 1

        if (perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0
                        && perceptorBean.getValorAsBigDecimal("base")
                .subtract(perceptorBean.getValorAsBigDecimal("anualidades")).compareTo(BigDecimal.ZERO) > 0) {
			// With anualidades greater than zero and smaller than base, the scale is applied
			// separately to the rest of the base and to the anualidades. With this progressive
			// scale the sum of the parts is never higher than one pass over the whole base, and
			// cuota2 then uses minperfa + 1980.
			base1 = perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"));
			base2 = perceptorBean.getValorAsBigDecimal("anualidades");

			cuota1_1 = escala(base1, perceptorBean);
			cuota1_2 = escala(base2, perceptorBean);

            perceptorBean.setValor("cuota1", cuota1_1.add(cuota1_2));

			perceptorBean.escribirDesarrollo(
                                "CUOTA1 = " + cuota1_1 + " + " + cuota1_2 + " = " + perceptorBean.getValor("cuota1"));

        } else {

			// Otherwise the whole base goes through the scale once. Example: base 15000 gives
			// 2365.50 + 2550 × 0.24 = 2977.50.
			perceptorBean.setValor("cuota1", escala(perceptorBean.getValorAsBigDecimal("base"), perceptorBean));

			perceptorBean.escribirDesarrollo("CUOTA1 = ESCALA ("
                            + perceptorBean.getValorAsBigDecimal("base") + ") = " + perceptorBean.getValor("cuota1"));

        }

		// Calculo: cuota 2

		if ((perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0
                        && perceptorBean.getValorAsBigDecimal("base")
                .subtract(perceptorBean.getValorAsBigDecimal("anualidades"))
                        .compareTo(BigDecimal.ZERO) > 0)) {

			perceptorBean.setValor("cuota2",
                            escala((perceptorBean.getValorAsBigDecimal("minperfa").add(BD1980)), perceptorBean));

			perceptorBean.escribirDesarrollo("CUOTA 2 = ESCALA ("
                            + perceptorBean.getValorAsBigDecimal("minperfa") + " + 1980) = " + perceptorBean.getValor("cuota2"));

        } else {

			perceptorBean.setValor("cuota2", escala(perceptorBean.getValorAsBigDecimal("minperfa"), perceptorBean));

			perceptorBean.escribirDesarrollo("CUOTA2 = ESCALA ("
                            + perceptorBean.getValorAsBigDecimal("minperfa") + ") = "
                            + perceptorBean.getValor("cuota2"));

        }

		/** DETERMINACION DE CUOTA RETENCION */
		if (perceptorBean.getValorAsBigDecimal("cuota1").compareTo(perceptorBean.getValorAsBigDecimal("cuota2")) > 0) {

			// cuota is the difference of the two scale results and is never negative. Example:
			// cuota1 2977.50 and minperfa 5550, which gives cuota2 1054.50, produce a cuota of
			// 1923.00.
			perceptorBean.setValor("cuota", perceptorBean.getValorAsBigDecimal("cuota1")
                            .subtract(perceptorBean.getValorAsBigDecimal("cuota2")));

			perceptorBean.escribirDesarrollo("CUOTA = "
                            + perceptorBean.getValorAsBigDecimal("cuota1") + " - "
                            + perceptorBean.getValorAsBigDecimal("cuota2") + " = " + perceptorBean.getValor("cuota"));

		} else {
			// When cuota2 reaches cuota1, for example when the minimum is at least as large as the
			// base, cuota is 0.00 rather than negative.
			perceptorBean.setValor("cuota", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("CUOTA = 0,00");

        }

		/** LIMITE DE LA CUOTA */

        BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
        // For retrib up to 35200.00, cuota may be limited to 43% of what retrib exceeds a
        // threshold chosen by situfam and numdes, plus pension and desem. situfam 1 with no
        // descendants has no threshold, so limite stays zero.
        if (retrib.compareTo(LIMITE_35200) <= 0) {

			/** situfam */
            Integer situfam = (Integer) perceptorBean.getValor(ERR_SITUFAM);
			/** numdes */
            Integer numdes = (Integer) perceptorBean.getValor("numdes");
			/** pension */
            BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
			/** desem */
            BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");

            // situfam and numdes are unboxed with (int); a null value in the bean throws
            // NullPointerException.
            if ((int) situfam == 1) {

				if ((int) numdes == 1) {

					// Example: situfam 1 with one descendant, retrib 20000, and no pension or
					// desem gives (20000 - 17644) × 0.43 = 1013.08.
					limite = (retrib.subtract(BD17644.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (17.644,00  + "
                            + perceptorBean.getValorAsBigDecimal("pension") + " + "
                            + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);

                } else { if ((int) numdes > 1) {

					limite = (retrib.subtract(BD18694.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (18.694,00  + "
                            + perceptorBean.getValorAsBigDecimal("pension") + " + "
                            + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
			}
            } else if ((int) situfam == 2) {

                if ((int) numdes == 0) {
					// Limite: situ fam = 2; numdes = 0
					limite = (retrib.subtract(BD17197.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (17.197,00 + "
                            + perceptorBean.getValorAsBigDecimal("pension") + " + "
                            + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);

                } else if ((int) numdes == 1) {

					limite = (retrib.subtract(BD18130.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (18.130,00 + "
                            + perceptorBean.getValorAsBigDecimal("pension") + " + "
                            + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);

                } else if ((int) numdes > 1) {

					limite = (retrib.subtract(BD19262.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (19.262,00  + "
                            + perceptorBean.getValorAsBigDecimal("pension") + " + "
                            + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
			}
            else { if ((int) situfam == 3) {

                    if ((int) numdes == 0) {
					// Limite: situ fam = 3; numdes = 0
					limite = (retrib.subtract(BD15876.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (15.876,00 + "
                            + perceptorBean.getValorAsBigDecimal("pension") + " + "
                            + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);

                    } else if ((int) numdes == 1) {
					limite = (retrib.subtract(BD16342.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (16.342,00 + "
                            + perceptorBean.getValorAsBigDecimal("pension") + " + "
                            + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);

                    } else if ((int) numdes > 1) {
					limite = (retrib.subtract(BD16867.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (16.867,00 + "
                            + perceptorBean.getValorAsBigDecimal("pension") + " + "
                            + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
			}
		}

			// The cap needs a positive limite, so a zero limite, where no threshold applied,
			// leaves the cuota as computed. limite is stored unrounded, and tipo later truncates
			// the resulting percentage.
			if (perceptorBean.getValorAsBigDecimal("cuota").compareTo(limite) > 0
                            && limite.compareTo(BigDecimal.ZERO) > 0) {

				perceptorBean.setValor("cuota", limite);
            perceptorBean.escribirDesarrollo("CUOTA = " + limite);

        }
		}

		base1 = null;
		base2 = null;
        cuota1_1 = null;
        cuota1_2 = null;
        limite = null;

    }

    /**
     * Escala.
     *
     * @param blt El object blt
     * @param perceptroBean El object perceptro bean
     * @return El big decimal
     */
    private BigDecimal escala(BigDecimal blt, PerceptorBean perceptroBean) {

		/** cuota */
        BigDecimal cuota;

		// Progressive scale: 19% up to 12450, 24% from there to 20200, 30% to 35200, 37% to 60000,
		// 45% to 300000 and 47% beyond. Each fixed amount equals the cuota at the previous
		// boundary, so the result has no jumps; for example 2365.50 = 12450 × 0.19 and 4225.50 =
		// 2365.50 + 7750 × 0.24.
		if (blt.compareTo(BD12450) < 0) {
			cuota = blt.multiply(BD019);

			perceptroBean.escribirDesarrollo("CUOTA = " + blt + " * 0.19 = " + cuota);

        } else if (blt.compareTo(BD20200) < 0) {
			cuota = BD236550.add((blt.subtract(BD12450)).multiply(BD024));

			perceptroBean.escribirDesarrollo("CUOTA = 2365.50 + (" + blt
                        + " - 12450.00 * 0.24) = " + cuota);

        } else if (blt.compareTo(BD35200) < 0) {
			cuota = BD42255.add((blt.subtract(BD20200)).multiply(BD030));

			perceptroBean.escribirDesarrollo("CUOTA = 4225.50 + (" + blt
                        + " - 20200.00 * 0.30) = " + cuota);

        } else if (blt.compareTo(BD60000) < 0) {
			cuota = BD872550.add((blt.subtract(BD35200)).multiply(BD037));

			perceptroBean.escribirDesarrollo("CUOTA = 8725.50 + (" + blt
                        + " - 35200.00 * 0.37) = " + cuota);

        } else if (blt.compareTo(BD300000) < 0) {
			cuota = BD1790150.add((blt.subtract(BD60000)).multiply(BD045));

			perceptroBean.escribirDesarrollo("CUOTA = 17901.50 + (" + blt
                        + " - 60000.00 * 0.45) = " + cuota);

        } else {
			cuota = BD12590150.add((blt.subtract(BD300000)).multiply(BD047));

			perceptroBean.escribirDesarrollo("CUOTA = 125901.50 + (" + blt
                        + " - 300000.00 * 0.47) = " + cuota);

        }
        return cuota;

    }

    /**
     * Rendimientos exentos de retencion.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void rendimientosExentosDeRetencion(PerceptorBean perceptorBean) {

        // exentos is reset to false on every call and becomes true only when a situfam and numdes
        // row matches.
        perceptorBean.setValor("exentos", Boolean.valueOf(false));

		/** pension */
        BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
		/** desem */
        BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");
        /** retrib */
        BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		// The outer test uses 19262, the largest threshold, so any retrib above it skips the
		// table. Every threshold is raised by pension and desem. Example: situfam 3, no
		// descendants and pension 600 make retrib up to 16476 exempt. situfam 1 with no
		// descendants never becomes exempt.
		if (retrib.compareTo(BD19262.add(pension).add(desem)) <= 0) {
			/** situfam */
            Integer situfam = (Integer)perceptorBean.getValor(ERR_SITUFAM);
			/** numdes */
            Integer numdes = (Integer)perceptorBean.getValor("numdes");
            

			if ((int) situfam == 1) {

				if ((int) numdes == 1
                                && retrib.compareTo(BD17644.add(pension).add(desem)) <= 0) {
                    perceptorBean.setValor("exentos", Boolean.valueOf(true));
                    perceptorBean.escribirDesarrollo("EXENTOS = S");

                } else if ((int) numdes > 1
                                && retrib
                                        .compareTo(BD18694.add(pension).add(desem)) <= 0) {
                    perceptorBean.setValor("exentos", Boolean.valueOf(true));
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                }

			}
            else if ((int) situfam == 2) {

				if ((int) numdes == 0
                                && (retrib)
                                        .compareTo(BD17197.add(pension).add(desem)) <= 0) {
                    perceptorBean.setValor("exentos", Boolean.valueOf(true));

                    perceptorBean.escribirDesarrollo("EXENTOS = S");

                } else if ((int) numdes == 1
                                && retrib
                                        .compareTo(BD18130.add(pension).add(desem)) <= 0) {
                    perceptorBean.setValor("exentos", Boolean.valueOf(true));
                    perceptorBean.escribirDesarrollo("EXENTOS = S");

                } else if ((int) numdes > 1
                                && (retrib)
                                        .compareTo(BD19262.add(pension).add(desem)) <= 0) {
                    perceptorBean.setValor("exentos", Boolean.valueOf(true));
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                }
			}
            else if ((int) situfam == 3) {

				if ((int) numdes == 0
                                && retrib
                                        .compareTo(BD15876.add(pension).add(desem)) <= 0) {
                    perceptorBean.setValor("exentos", Boolean.valueOf(true));
                    perceptorBean.escribirDesarrollo("EXENTOS = S");

                } else if ((int) numdes == 1
                                && retrib
                                        .compareTo(BD16342.add(pension).add(desem)) <= 0) {
                    perceptorBean.setValor("exentos", Boolean.valueOf(true));
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                } else if ((int) numdes > 1
                                && retrib
                                        .compareTo(BD16867.add(pension).add(desem)) <= 0) {
                    perceptorBean.setValor("exentos", Boolean.valueOf(true));
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                }
			}

		}
	}

    /**
     * Base para calcular el tipo de deretencion.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void baseParaCalcularElTipoDeretencion(PerceptorBean perceptorBean) {

		// Reducción de la base de retención

		// CUMPLIMENTACION DEL CAMPO REDU
        perceptorBean.setValor("redu", perceptorBean.getValorAsBigDecimal("pension")
                        .add(perceptorBean.getValorAsBigDecimal("hijos"))
                        .add(perceptorBean.getValorAsBigDecimal("desem"))
                        .add(perceptorBean.getValorAsBigDecimal("conyuge")));
        
        perceptorBean.escribirDesarrollo("REDU = " + perceptorBean.getValorAsBigDecimal("pension") + " + "
                        + perceptorBean.getValorAsBigDecimal("hijos") + " + " + perceptorBean.getValorAsBigDecimal("desem")
                        + " + " + perceptorBean.getValorAsBigDecimal("conyuge") + " = " + perceptorBean.getValor("redu"));

		// CALCULO DE LA BASE
		if (perceptorBean.getValorAsBigDecimal("rntredu").compareTo(perceptorBean.getValorAsBigDecimal("redu")) > 0) {

			// redu adds pension, hijos, desem and the conyuge amount entered as input. base is
			// rntredu minus redu, or 0.00 when redu is at least rntredu. Example: rntredu 12000
			// with pension 600 and the rest zero gives base 11400.
			perceptorBean.setValor("base", (perceptorBean.getValorAsBigDecimal("rntredu").subtract(perceptorBean.getValorAsBigDecimal("redu"))));
			perceptorBean.escribirDesarrollo("BASE = " + perceptorBean.getValorAsBigDecimal("rntredu")+ " - "
                            + perceptorBean.getValorAsBigDecimal("redu") + " = " + perceptorBean.getValor("base"));
		} else {
			perceptorBean.setValor("base", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));

			perceptorBean.escribirDesarrollo("BASE = 0,00");
		}
	}

    /**
     * Minimo personal y familiar.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void minimoPersonalYFamiliar(PerceptorBean perceptorBean) {

		// MINIMO DEL CONTRIBUYENTE
		minimoDelContribuyente(perceptorBean);

		// MINIMOS POR DESCENDIENTES
		minimoPorDescendientesMenor25AniosODiscapacitados(perceptorBean);

		// MINIMOS POR ASCENDIENTES > 65 años o con discapacidad
		minimoPorAscendientesMayor65AniosODiscapacitados(perceptorBean);

		// MINIMOS POR DISCAPACIDAD
		minimoPorDiscapacidad(perceptorBean);

		// suma de todos los minimos
        perceptorBean.setValor("minperfa", perceptorBean.getValorAsBigDecimal("mincon")
                        .add(perceptorBean.getValorAsBigDecimal("mindes"))
                        .add(perceptorBean.getValorAsBigDecimal("minas"))
                        .add(perceptorBean.getValorAsBigDecimal("mindis")));

    }

    /**
     * Minimo por discapacidad.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void minimoPorDiscapacidad(PerceptorBean perceptorBean) {
		// mindisc, the taxpayer's own amounts, and mdisdeas, the descendant and ascendant amounts,
		// are summed into mindis.
		minimoPorDiscapacidadDelContribuyente(perceptorBean);

		minimoPordiscapacidadDeDescendientesYAscendientes(perceptorBean);

		perceptorBean.setValor("mindis", perceptorBean.getValorAsBigDecimal("mindisc")
                        .add(perceptorBean.getValorAsBigDecimal("mdisdeas")));
	}

    /**
     * Minimo pordiscapacidad de descendientes y ascendientes.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void minimoPordiscapacidadDeDescendientesYAscendientes(PerceptorBean perceptorBean) {

		// DESCENDIENTES CON DISCAPACIDAD
		/** descendientes */
        List<DescendienteBean> descendientes =
                (List<DescendienteBean>)perceptorBean.getValor("descendientes");
		/** tamDesc */
        int tamDesc = descendientes.size();
        // Only the size is taken from descendientes. The beans themselves are read from
        // descendientesOrdenados by index, which assumes ordenarDescendientes has made both lists
        // the same length.
        descendientes = null;

		/** i */
        int i;

		/** disDes */
        BigDecimal disDes = BigDecimal.ZERO;
		/** asisDesc */
        BigDecimal asisDesc = BigDecimal.ZERO;

		for (i = 0; i < tamDesc; i++) {

            /** d */
            DescendienteBean d = (DescendienteBean)perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);

			// Aplica 1 por entero, 0,5 por mitad
            /** porEntero */
            BigDecimal porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;

            /** disca */
            int disca = d.getDiscapacidad();

			// For each descendant, the disability amount is 3000 for degree 1 or 9000 for degree
			// 2, times the por entero factor. Degree 2, or degree 1 with reduced mobility, adds an
			// assistance amount of 3000 scaled the same way; so degree 2 por mitad adds half of
			// 9000 and half of 3000.
			if (disca == 1) {
                disDes = (disDes.add(BD3000.multiply(porEntero))); // minimo descendientes con discapacidad = 1

			} else if (disca == 2) {
				disDes = (disDes.add(BD9000.multiply(porEntero))); // minimo descendientes con discapacidad = 2
			}

			// asistencia: discapacidad 2, o discapacidad 1 con movilidad reducida
			if (disca == 2 || (disca == 1 && d.isMovilidadReducida())) {

				asisDesc = (asisDesc.add(BD3000.multiply(porEntero)));

			}

            d = null;
            porEntero = null;
        }

        perceptorBean.setValor("disdes", disDes.setScale(2, BigDecimal.ROUND_HALF_UP));

		/** CALCULO ASISTENCIA DESCENDIENTES */
        perceptorBean.setValor("asisdes", asisDesc.setScale(2, BigDecimal.ROUND_HALF_UP));

        disDes = null;
        asisDesc = null;

		// CALCULO DISCAPACIDAD ASCENDIENTES
		/** ascendientes */
        List<AscendienteBean> ascendientes =
                (List<AscendienteBean>)perceptorBean.getValor("ascendientes");

		/** tamAsc */
        int tamAsc = ascendientes.size();

		/** disAsc */
        BigDecimal disAsc = BigDecimal.ZERO;
		/** asisAsc */
        BigDecimal asisAsc = BigDecimal.ZERO;

		// Ascendants use the same amounts and conditions but divide them by convivencia instead of
		// scaling by a factor. For example, convivencia 2 gives 1500 for degree 1. A convivencia
		// of 0 makes the division throw ArithmeticException.
		for (i = 0; i < tamAsc; i++) {
            /** a */
            AscendienteBean a = ascendientes.get(i);
            /** convivencia */
            BigDecimal convivencia = new BigDecimal(a.getConvivencia());

            /** disca */
            int disca = a.getDiscapacidad();
			if (disca == 1) {
                disAsc = (disAsc
                                .add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP)));
			} else if (disca == 2) {
                disAsc = (disAsc
                                .add(BD9000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP)));
			}

			// asistencia: igual que para descendientes
            if (disca == 2 || (disca == 1 && a.isMovilidadReducida())) {
				asisAsc = asisAsc.add(BD3000.divide(convivencia, 10,BigDecimal.ROUND_HALF_UP));
			}
            a = null;
            convivencia = null;
        }

        ascendientes = null;

		// CALCULO DISAS
        perceptorBean.setValor("disas", disAsc.setScale(2, BigDecimal.ROUND_HALF_UP));

        perceptorBean.setValor("asisas", asisAsc.setScale(2, BigDecimal.ROUND_HALF_UP));

		// CALCULO MDISDEAS
        perceptorBean.setValor("mdisdeas", perceptorBean.getValorAsBigDecimal("disdes")
                        .add(perceptorBean.getValorAsBigDecimal("disas"))
                        .add(perceptorBean.getValorAsBigDecimal("asisdes"))
                        .add(perceptorBean.getValorAsBigDecimal("asisas")));

        disAsc = null;
        asisAsc = null;

    }

    /**
     * Minimo por discapacidad del contribuyente.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void minimoPorDiscapacidadDelContribuyente(PerceptorBean perceptorBean) {
		/** discaper */
        Integer discaper = (Integer)perceptorBean.getValor("discaper");

		// discaper is unboxed, so a null value throws NullPointerException. Degree 2 gives 9000,
		// degree 1 gives 3000 and anything else 0.00. Assistance of 3000 is added for degree 2, or
		// for degree 1 with movilper, so degree 1 with movilper yields mindisc 6000.
		if (discaper == 2) {
            perceptorBean.setValor("disper", BD9000);
		} else if (discaper == 1) {
            perceptorBean.setValor("disper", BD3000);
		} else {
            perceptorBean.setValor("disper", BigDecimal.ZERO.setScale(2,BigDecimal.ROUND_HALF_UP));
		}
		if (discaper == 2 || (discaper == 1 && (Boolean)perceptorBean.getValor("movilper"))) {
			perceptorBean.setValor("asisper", BD3000); // minimo asistencia contribuyente
		} else {
            perceptorBean.setValor("asisper", BigDecimal.ZERO.setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
		}

		perceptorBean.setValor("mindisc", perceptorBean.getValorAsBigDecimal("disper")
                        .add(perceptorBean.getValorAsBigDecimal("asisper")));

	}

    /**
     * Minimo por ascendientes mayor65 aniosodiscapacitados.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void minimoPorAscendientesMayor65AniosODiscapacitados(PerceptorBean perceptorBean) {

		/** as65 */
        BigDecimal as65 = BigDecimal.ZERO;

		/** as75 */
        BigDecimal as75 = BigDecimal.ZERO;

		/** ascendientes */
        List<AscendienteBean> ascendientes =
                (List<AscendienteBean>)perceptorBean.getValor("ascendientes");

		// A null ascendientes list is treated as empty, giving as65, as75 and minas of 0.00.
		if (ascendientes == null) {
			ascendientes = new ArrayList<>();
        }
		/** nD */
        int nD = ascendientes.size();

		for (int i = 0; i < nD; i++) {
			/** a */
            AscendienteBean a = ascendientes.get(i);
            /** convivencia */
            BigDecimal convivencia = new BigDecimal(a.getConvivencia());
			// Every listed ascendant adds 1150 divided by convivencia, whatever its age; validar's
			// R9023 is what rejects those under 65 without a disability. An ascendant over 74 adds
			// a further 1400 / convivencia. Example: born 1945 with convivencia 2 gives 575 + 700
			// = 1275.
			as65 = (as65.add(BD1150.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP)));
            /** anioAsc */
            int anioAsc = a.getAnioNacimiento();

            /** edadAsc */
            int edadAsc = 2024 - anioAsc;
			if (edadAsc > 74) {
				as75 = (as75.add(BD1400.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP)));
			} // fin control edad
            a = null;
            convivencia = null;
        }
        ascendientes = null;

        // Rounded half-up to cents only after summing the 10-decimal shares. Example: three
        // ascendants with convivencia 3 each add 383.3333333333, which sums to 1149.9999999999 and
        // rounds to 1150.00.
        perceptorBean.setValor("as65", as65.setScale(2, BigDecimal.ROUND_HALF_UP));

        perceptorBean.setValor("as75", as75.setScale(2, BigDecimal.ROUND_HALF_UP));

		// CALCULO MINAS
        perceptorBean.setValor("minas", perceptorBean.getValorAsBigDecimal("as65")
                        .add(perceptorBean.getValorAsBigDecimal("as75")));
		as65 = null;
        as75 = null;

    }

    /**
     * Minimo por descendientes menor25 aniosodiscapacitados.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void minimoPorDescendientesMenor25AniosODiscapacitados(PerceptorBean perceptorBean) {

		// MINIMO POR DESCENDIENTES
		/** descendientes */
        List<DescendienteBean> descendientes =
                (List<DescendienteBean>)perceptorBean.getValor("descendientes");

		// A null list is treated as empty; only its size is used in this method.
		if (descendientes == null) {
			descendientes = new ArrayList<>();
        }
		/** tamDesc */
        int tamDesc = descendientes.size();
        descendientes = null;

		/** i */
        int i;

		/** mindesg */
        BigDecimal mindesg = BigDecimal.ZERO;
		/** mindes3 */
		BigDecimal mindes3 = BigDecimal.ZERO;

		// Reads descendientesOrdenados, so each amount depends on birth order. The oldest gets
		// 2400, the second 2700, the third 4000 and each further one 4500, each times the por
		// entero factor. Example: three children, all por entero, give 9100.
		for (i = 0; i < tamDesc; i++) {
            /** d */
            DescendienteBean d = (DescendienteBean)perceptorBean.getValor("descendientesOrdenados", i);

            /** anioDesc */
            int anioDesc = d.getAnioNacimiento();

			// Aplica 1 por entero, 0,5 por mitad
            /** porEntero */
            BigDecimal porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO; 

			// Importe según el orden del descendiente
			switch (i) {
            case 0:
                mindesg = (mindesg.add(BD2400.multiply(porEntero)));
				break;
			case 1:
				mindesg = (mindesg.add(BD2700.multiply(porEntero)));
			break;

			case 2:
				mindesg = (mindesg.add(BD4000.multiply(porEntero)));
				break;
			default:
				mindesg = (mindesg.add(BD4500.multiply(porEntero)));
				break;
			}

			/** anioAdop */
			int anioAdop = d.getAnioAdopcion(); 

			// Mínimo adicional por descendiente nacido o adoptado después de 2021
			if (anioDesc > 2021 || (anioAdop >= anioDesc && anioAdop > 2021)) {
				// The extra 2800 applies when the descendant was born after 2021, or adopted after
				// 2021 in or after the birth year. Example: born 2015 and adopted 2022 qualifies;
				// born 2023 qualifies whatever the adoption year.
				mindes3 = mindes3.add(BD2800.multiply(porEntero));
            }
            d = null;
            porEntero = null;
        } // FIN FOR DESCENDIENTES

        perceptorBean.setValor("mindesg", mindesg.setScale(2, BigDecimal.ROUND_HALF_UP));

        mindesg = null;

        perceptorBean.setValor("mindes3", mindes3.setScale(2, BigDecimal.ROUND_HALF_UP));

        mindes3 = null;
		// CALCULO MINDES
        perceptorBean.setValor("mindes", perceptorBean.getValorAsBigDecimal("mindesg")
                        .add(perceptorBean.getValorAsBigDecimal("mindes3")));

    }

    /**
     * Minimo del contribuyente.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void minimoDelContribuyente(PerceptorBean perceptorBean) {

		// MINCON = MINPER + PER65 + PER75

        perceptorBean.setValor("minper", BD5550);

		/** anioPer */
        int anioPer = (Integer)perceptorBean.getValor(ERR_ANOPER);

		/** edad */
        long edad = 2024 - anioPer;

		// Age is 2024 minus the birth year. Over 64 adds 1150 and over 74 adds a further 1400, as
		// two independent tests. Example: born 1948 is 76, giving 5550 + 1150 + 1400 = 8100.
		if (edad > 64) {
            perceptorBean.setValor("per65", BD1150);
		} else {
            perceptorBean.setValor("per65", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
		if (edad > 74) {
            perceptorBean.setValor("per75", BD1400);
		} else {
            perceptorBean.setValor("per75", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        perceptorBean.setValor("mincon", perceptorBean.getValorAsBigDecimal("minper")
                        .add(perceptorBean.getValorAsBigDecimal("per65"))
                        .add(perceptorBean.getValorAsBigDecimal("per75")));

		perceptorBean.escribirDesarrollo("MINCON = " + perceptorBean.getValorAsBigDecimal("minper") + " + "
                        + perceptorBean.getValorAsBigDecimal("per65") + " + "
                        + perceptorBean.getValorAsBigDecimal("per75") + " = " + perceptorBean.getValor("mincon"));

		// CONTROL LIMITE MINIMO 8.100,00
		if (perceptorBean.getValorAsBigDecimal("mincon").compareTo(BD8100) > 0) {
            // mincon is capped at 8100.00 after the trace line, which therefore shows the uncapped
            // sum.
            perceptorBean.setValor("mincon", BD8100);
        }

	}

    /**
     * Reduccion por ser desempleado.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void reduccionPorSerDesempleado(PerceptorBean perceptorBean) {

		// REDUCCION POR SER DESEMPLEADO
		if ((int) perceptorBean.getValor("situper") == 3) {
            // situper 3 gives desem 1200. The base reduction reads it, and so do the exemption and
            // limit thresholds.
            perceptorBean.setValor("desem", BD1200);
		} else {
            perceptorBean.setValor("desem", BigDecimal.ZERO.setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
		}
	}

    /**
     * Reduccion por mas de 2 descendientes.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void reduccionMasDe2Descendientes(PerceptorBean perceptorBean) {

		// REDUCCION POR TENER HIJOS
		if ((int) perceptorBean.getValor("numdes") > 2) {

            // numdes counts every descendant, as set by calculoYComputoDeDescendientes; more than
            // two gives 600.
            perceptorBean.setValor("hijos", BD600);
		}

		else {

            perceptorBean.setValor("hijos", BigDecimal.ZERO.setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
		} // FIN ELSE
	}

    /**
     * Reduccion pensionista de la sso clases pasivas.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void reduccionPensionistaDeLaSSOClasesPasivas(PerceptorBean perceptorBean) {

		// REDUCCION DE PENSION SS O DE CLASES PASIVAS.

		if ((int) perceptorBean.getValor("situper") == 2) {
            // situper 2 gives pension 600. Like desem, it raises the exemption and limit
            // thresholds and joins redu.
            perceptorBean.setValor("pension", BD600);
		} else {
            perceptorBean.setValor("pension", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
	}

    /**
     * Calculos gastos deducibles.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void calculosGastosDeducibles(PerceptorBean perceptorBean) {

        // otrosgastos starts from 2000.00 and adds another 2000 when movil is set. For situper 1
        // it also adds a disability increment: 7750 for degree 2 or degree 1 with movilper, and
        // 3500 for degree 1 alone.
        perceptorBean.setValor("gastosgen", BD2000);

        // INCREGASMOVIL
		if ((Boolean) perceptorBean.getValor("movil")) {
            perceptorBean.setValor("incregasmovil", BD2000);
		} else {
            perceptorBean.setValor("incregasmovil", BigDecimal.ZERO);
        }

		// INCREGASDISTRA
        int situper = (int) perceptorBean.getValor("situper");
        
		if (situper == 1) {
            int discaper = (int) perceptorBean.getValor("discaper");
			if (discaper == 2 || (discaper == 1 && (Boolean) perceptorBean.getValor("movilper"))) {

                perceptorBean.setValor("incregasdistra", BD7750);
			} else if (discaper == 1) {
                perceptorBean.setValor("incregasdistra", BD3500);
			} else {

                perceptorBean.setValor("incregasdistra", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));

            }
		} else {
            perceptorBean.setValor("incregasdistra", BigDecimal.ZERO);
		}
		// CALCULOS DE LOS OTROS GASTOS DEDUCIBLES

        perceptorBean.setValor("otrosgastos", (perceptorBean.getValorAsBigDecimal("gastosgen")
                        .add(perceptorBean.getValorAsBigDecimal("incregasmovil"))
                        .add(perceptorBean.getValorAsBigDecimal("incregasdistra"))));
		perceptorBean.escribirDesarrollo("OTROS GASTOS = " + perceptorBean.getValorAsBigDecimal("gastosgen")
                        + " + " + perceptorBean.getValorAsBigDecimal("incregasmovil") + " + "
                        + perceptorBean.getValorAsBigDecimal("incregasdistra") + " = "
                        + perceptorBean.getValor("otrosgastos"));
		// CONTROL DE LIMITES
        BigDecimal valor = perceptorBean.getValorAsBigDecimal("retrib")
                        .subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"));


		// otrosgastos may not exceed retrib - cotizaciones, and it is 0 when that difference is
		// negative. Example: retrib 3000, cotizaciones 1500 and otrosgastos 4000 give 1500.
		if(valor.compareTo(BigDecimal.ZERO) < 0) {
            perceptorBean.setValor("otrosgastos", BigDecimal.ZERO);
			perceptorBean.escribirDesarrollo("OTROS GASTOS = 0");
		}
        else if (perceptorBean.getValorAsBigDecimal("otrosgastos").compareTo(valor) > 0) {
            perceptorBean.setValor("otrosgastos", valor);
            perceptorBean.escribirDesarrollo("OTROS GASTOS = " + perceptorBean.getValorAsBigDecimal("retrib") + " - "
                            + perceptorBean.getValorAsBigDecimal("cotizaciones") + " = " + valor);
		}
		// TOTAL GASTOS
        perceptorBean.setValor("gastos", perceptorBean.getValorAsBigDecimal("cotizaciones")
                        .add(perceptorBean.getValorAsBigDecimal("otrosgastos")));
		// gastos, cotizaciones plus the capped otrosgastos, is written to the bean. rnt subtracts
		// cotizaciones itself and rntredu subtracts otrosgastos, so neither of them reads gastos.
		perceptorBean.escribirDesarrollo("GASTOS = " + perceptorBean.getValorAsBigDecimal("cotizaciones")
                        + " + " + perceptorBean.getValorAsBigDecimal("otrosgastos") + " = "
                        + perceptorBean.getValor("gastos"));

    }

    /**
     * Rendimiento neto trabajo.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void rendimientoNetoTrabajo(PerceptorBean perceptorBean) {

		// RNT: RENDIMIENTO NETO TRABAJO

        perceptorBean.setValor("rnt", (BigDecimal.ZERO.max(perceptorBean.getValorAsBigDecimal("retrib")
                        .subtract(perceptorBean.getValorAsBigDecimal("irregular1"))
                        .subtract(perceptorBean.getValorAsBigDecimal("irregular2"))
                        .subtract(perceptorBean.getValorAsBigDecimal("cotizaciones")))));
		// rnt is retrib - irregular1 - irregular2 - cotizaciones, floored at zero before it is
		// written.
		perceptorBean.escribirDesarrollo("RNT = " + perceptorBean.getValorAsBigDecimal("retrib") + " - "
                        + perceptorBean.getValorAsBigDecimal("irregular1") + " - "
                        + perceptorBean.getValorAsBigDecimal("irregular2") + " - "
                        + perceptorBean.getValorAsBigDecimal("cotizaciones") + " = "
                        + perceptorBean.getValor("rnt"));

	}

    /**
     * Reduccion por obtencion de rendimientos del trabajo.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void reduccionPorObtencionDeRendimientosDelTrabajo(PerceptorBean perceptorBean) {
        reduccionDeCaracterGeneral(perceptorBean);// reduccion de caracter general
	}

    /**
     * Reduccion de caracter general.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void reduccionDeCaracterGeneral(PerceptorBean perceptorBean) {

		// REDUCCION DE CARACTER GENERAL
		if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD14852) <= 0) {
            // An rnt up to 14852 gets the full 7302.
            perceptorBean.setValor("red20", BD7302);

			perceptorBean.escribirDesarrollo("RED20 = 7.302,00");

        }
		else { if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD14852) > 0
                        && perceptorBean.getValorAsBigDecimal("rnt")
                                        .compareTo(BD1767352) <= 0) {
            // Example: rnt 16000 gives 7302 - 1.75 × 1148 = 5293.00. The result is rounded half-up
            // to cents and stored as a new BigDecimal parsed from that text.
            BigDecimal red20 = BD7302
                            .subtract(BD175.multiply(perceptorBean.getValorAsBigDecimal("rnt")
                                            .subtract(BD14852)));
            perceptorBean.setValor("red20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP)
                            .toString()));
            perceptorBean.escribirDesarrollo("RED20 = 7.302,00 - [1.75 * ("
                            + perceptorBean.getValorAsBigDecimal("rnt") + " - 14.852,00)] = "
                            + perceptorBean.getValor("red20"));

        }

			else { if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD1767352) > 0
                                            && perceptorBean.getValorAsBigDecimal("rnt")
                                                            .compareTo(BD1974750) < 0) {
                    // The second band runs up to, but not including, 19747.50. Example: rnt 18000
                    // gives 2364.34 - 1.14 × 326.48 = 1992.15.
                    BigDecimal red20 = BD236434
                                    .subtract(BD114.multiply(perceptorBean.getValorAsBigDecimal("rnt")
                                                    .subtract(BD1767352)));
                    perceptorBean.setValor("red20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP)
                                    .toString()));
                    perceptorBean.escribirDesarrollo("RED20 = 2.364,34 - [1.14 * ("
                                    + perceptorBean.getValorAsBigDecimal("rnt") + " - 17.673,52)] = "
                                    + perceptorBean.getValor("red20"));

                }
				else {
                    // From 19747.50 on, red20 is 0.00.
                    perceptorBean.setValor("red20", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
					perceptorBean.escribirDesarrollo("RED20 = 0");
				}
		} // FIN ELSIF RED20
	}
	}

    /**
     * Rendimiento neto reducido.
     *
     * @param perceptorBean El object perceptor bean
     */
    private void rendimientoNetoReducido(PerceptorBean perceptorBean) {

        // rntredu is rnt - otrosgastos - red20, floored at zero. Example: rnt 16000, otrosgastos
        // 2000 and red20 5293 give 8707.
        perceptorBean.setValor("rntredu", (perceptorBean.getValorAsBigDecimal("rnt")
                        .subtract(perceptorBean.getValorAsBigDecimal("otrosgastos"))
                        .subtract(perceptorBean.getValorAsBigDecimal("red20"))));
        // El rendimiento neto reducido no puede ser negativo
        perceptorBean.setValor("rntredu", perceptorBean.getValorAsBigDecimal("rntredu").max(BigDecimal.ZERO));

		perceptorBean.escribirDesarrollo("RNTREDU = " + perceptorBean.getValorAsBigDecimal("rnt") + " - "
                        + perceptorBean.getValorAsBigDecimal("otrosgastos") + " - "
                        + perceptorBean.getValorAsBigDecimal("red20") + " = " + perceptorBean.getValor("rntredu"));
	}

    /**
     * Crea un object perceptor bean.
     *
     * @return El object perceptor bean
     */
    @Override
    public PerceptorBean createPerceptorBean() {
        // Returns a new PerceptorBeanImpl. validar has to run on it before calcular, because
        // calcular relies on the keys that validar writes.
        return new PerceptorBeanImpl();
    }

    /**
     * Obtiene los errores.
     *
     * @param perceptorBean El object perceptor bean
     * @return  el listado de error validacion bean
     */
    @Override
    public List<ErrorValidacionBean> getErrores(PerceptorBean perceptorBean) {
        // A read-only view over the bean's own list. Later setErr calls on the bean show through
        // it, but callers cannot add or remove entries through it.
        return Collections.unmodifiableList(perceptorBean.getErr());
    }

	/**
	 * 
	 * Método que cuenta el número total de descendientes, descendientes con discapacidad o menores de 3 años.
	 * 
	 * @param perceptorBean bean del perceptor
	 */
	private void calculoYComputoDeDescendientes(PerceptorBean perceptorBean) {

		// Número total de descendientes
		/** numdesc */
        int numDesc = 0;
		// Número de descendientes de menos de 3 años o adoptados después de 2021
		/** numdes3 */
        int numDes3 = 0;
		// Número de descendientes de entre 3 y 24 años o con discapacidad
		/** numdes325 */
        int numDes325 = 0;
		// Número de descendientes de menos de 3 años por entero
		/** numdes3en */
        int numDes3En = 0;
		// Número de descendientes de entre 3 y 24 años o con discapacidad por entero
		/** numdes325en */
        int numDes325En = 0;
		// Número de descendientes a partir del cuarto
		/** numdesmas3 */
        int numDesMas3 = 0;
		// Número de descendientes a partir del cuarto por entero
		/** numdesmas3en */
        int numDesMas3En = 0;
		// Número de descendientes con discapacidad igual a 1
		/** numdes3365 */
        int numDes3365 = 0;
		// Número de descendientes con discapacidad igual a 1 por entero
		/** numdes3365en */
        int numDes3365En = 0;
		/** numdescMov */
		// Descendientes con movilidad reducida
        int numDescMov = 0;
		// Número de descendientes con discapacidad igual a 2
		/** numdes65 */
        int numDes65 = 0;
		// Número de descendientes con discapacidad igual a 2 por entero
		/** numdes65En */
        int numDes65En = 0;
		// Número de descendientes con movilidad reducida por entero
		/** numdescMovEn */
        int numDescMovEn = 0;


		// Ordena los descendientes por año de nacimiento
		// a partir de la lista de descendientes inicial
		ordenarDescendientes(perceptorBean);
        /** descendientesOrdenados */
        List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>)perceptorBean.getValor(DESCENDIENTES_ORDENADOS);

		// variable para asignar tipo de descendiente
		/** comhijo1 */
        String comhijo1 = "";
		/** comhijo2 */
        String comhijo2 = "";
		/** comhijo3 */
        String comhijo3 = "";
		/** nD */
        int nD = descendientesOrdenados.size();

		// Recorre los descendientes
		for (int i = 0; i < nD; i++) {
			// Obtiene el descendiente por orden de año de nacimiento (descendiente de mas edad el primero)
			/** descendiente */
            DescendienteBean descendiente = descendientesOrdenados.get(i);
            // Obtiene el año de nacimiento del descendiente
			/** anioDesc */
            int anioDesc = descendiente.getAnioNacimiento();
            // Calcula la edad del descendiente
			/** edadDesc */
            int edadDesc = 2024 - anioDesc;
            // Obtiene el año de adopción
			/** anioAdop */
            int anioAdop = descendiente.getAnioAdopcion();
            // Aplica 1 por entero, 0,5 por mitad
			/** porEntero */
            BigDecimal porEntero = descendiente.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;

			// Obtiene el grado de discapacidad
			/** disca */
            int disca = descendiente.getDiscapacidad();

			// Incrementa el número total de descendientes
            numDesc = numDesc + 1;

			// Si la edad es menor que 3 años o fue adoptado después de 2021
			if (edadDesc < 3 || anioAdop > 2021) {
				// Incrementa el número de hijos de menos de 3 años
                numDes3 = numDes3 + 1;
				// Si es por entero
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					// Incrementa el número de descendientes por entero
                    numDes3En = numDes3En + 1;
				}
			} else {
				// A descendant outside the under-3 group (under 3, or adopted after 2021) counts
				// in numdes325 when under 25 or disabled; an older one without a disability is
				// counted only in numdes. Example: birth years 2023 and 2010 sort as 2010, 2023;
				// the 14-year-old goes to numdes325 and the 1-year-old to numdes3.
				if (edadDesc < 25 || edadDesc >= 25 && disca != 0) {

					// Incrementa el número de hijos de entre 3 y 24 años o con discapacidad
                    numDes325 = numDes325 + 1;
					// Si es por entero
					if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
						// Incrementa el número de descendientes por entero
                        numDes325En = numDes325En + 1;

					}
				}
			}

			// Varía según el número del descendiente (el primero, el segundo, el tercero o mas)
			// Los descendientes están ordenados por edad (empezando por el de mas edad)
			switch (numDesc) {
			// numDesc equals the position in birth order. comhijo1 to comhijo3 record por entero
			// or por mitad for the three oldest; each later descendant only feeds numdesmas3 and
			// numdesmas3en.
			case 1:
				comhijo1 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD;
				break;
			case 2:
				comhijo2 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD;
				break;
			case 3:
				comhijo3 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD;
				break;
			default: {
				// Incrementa el número de descendientes a partir del cuarto
				numDesMas3 = numDesMas3 + 1;
				// Si es por entero
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					// Incrementa el número de descendientes a partir del cuarto por entero
					numDesMas3En = numDesMas3En + 1;
				}
			}
			break;
			}

			// Comprueba el valor de discapacidad
			if (disca == 1) {
				// Incrementa el número de descendientes con discapacidad igual a 1
                numDes3365 = numDes3365 + 1;
				// Reduced mobility is counted only for degree 1, so degree-2 descendants never
				// appear in numdesmov.
				if (descendiente.isMovilidadReducida()) {
					// Incrementa el número de descendientes con movilidad reducida
                    numDescMov = numDescMov + 1;
				}
				// Si es por entero
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					// Incrementa el número de descendientes con discapacidad igual a 1 por entero
                    numDes3365En = numDes3365En + 1;
					// numdesmoven counts only degree-1 descendants that are both por entero and of
					// reduced mobility.
					if (descendiente.isMovilidadReducida()) {
						// Incrementa el número de descendientes con movilidad reducida por entero
                        numDescMovEn = numDescMovEn + 1;
					}
				}

			} else if (disca == 2) {
                // Número de descendientes con discapacidad igual a 2
				numDes65 = numDes65 + 1;
				// Si es por entero
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					// Incrementa el número de descendientes con discapacidad igual a 2 por entero
                    numDes65En = numDes65En + 1;

				}
			}

            descendiente = null;
            porEntero = null;
        }
        descendientesOrdenados = null;


		// Asigna el número total de descendientes
		perceptorBean.setValor("numdes", numDesc);

		// Asigna el número de descendientes menores de tres años
		perceptorBean.setValor("numdes3", numDes3);

		// Número de descendientes de entre 3 y 24 años o con discapacidad
		perceptorBean.setValor("numdes325", numDes325);

		// Número de descendientes a partir del cuarto
		perceptorBean.setValor("numdesmas3", numDesMas3);

		// Número de descendientes a partir del cuarto por entero
		perceptorBean.setValor("numdesmas3en", numDesMas3En);

		// Número de descendientes de entre 3 y 24 años o con discapacidad por entero
		perceptorBean.setValor("numdes325en", numDes325En);

		// Número de descendientes de menos de 3 años por entero
		perceptorBean.setValor("numdes3en", numDes3En);

		// Número de descendientes con discapacidad igual a 1
		perceptorBean.setValor("numdes3365", numDes3365);

		// Número de descendientes con discapacidad igual a 1 por entero
		perceptorBean.setValor("numdes3365en", numDes3365En);

		// Descendientes con movilidad reducida
		perceptorBean.setValor("numdesmov", numDescMov);

		// Descendientes con movilidad reducida por entero
		perceptorBean.setValor("numdesmoven", numDescMovEn);

		// Número de descendientes con discapacidad igual a 2
		perceptorBean.setValor("numdes65", numDes65);

		// Número de descendientes con discapacidad igual a 2 por entero
		perceptorBean.setValor("numdes65en", numDes65En);

		// Tipo de descendiente por orden descendiente
		perceptorBean.setValor("comhijo1", comhijo1);
		perceptorBean.setValor("comhijo2", comhijo2);
		perceptorBean.setValor("comhijo3", comhijo3);
	}

	/**
	 * Método que cuenta el número total de ascendientes que cumplen ciertos criterios
	 * 
	 * @param perceptorBean bean del perceptor
	 */
	private void calculoYComputoDeAscendientes(PerceptorBean perceptorBean) {

		// Número total de ascendientes
		/** numasc */
        int numAsc = 0;
		// Número de ascendientes de mas de 65 años o con discapacidad
		/** numas65a */
        int numAs65A = 0;
		// Número de ascendientes de mas de 65 años o con discapacidad y con convivencia
		/** numas65aen */
        int numAs65AEn = 0;
		// Número de ascendientes de mas de 75 años
		/** numas75a */
        int numAs75A = 0;
		// Número de ascendientes de mas de 75 años y con convivencia
		/** numas75aen */
        int numAs75AEn = 0;
		// Número de ascendientes con discapacidad igual a 1
		/** numas3365 */
        int numAs3365 = 0;
		// Número de ascendientes con discapacidad igual a 1 y con convivencia
		/** numas3365en */
        int numAs3365En = 0;
		// Número de ascendientes con discapacidad igual a 2
		/** numas65 */
        int numAs65 = 0;
		// Número de ascendientes con discapacidad igual a 2 y con convivencia
		/** numas65en */
        int numAs65En = 0;
		// Número de ascendientes con movilidad reducida
		/** numasmov */
        int numAsMov = 0;
		// Número de ascendientes con movilidad reducida y con convivencia
		/** numasmoven */
        int numAsMovEn = 0;


		// Obtiene la lista inicial de ascendientes
		/** ascendientes */
        List<AscendienteBean> ascendientes =
                (List < AscendienteBean >)perceptorBean.getValor("ascendientes");

		/** nD */
        int nD = ascendientes.size();

		// Recorre la lista de ascendientes
		for (int i = 0; i < nD; i++) {
			// Obtiene un ascendiente
			/** ascendiente */
            AscendienteBean ascendiente = ascendientes.get(i);
			// Obtiene un valor de convivencia
			/** convivencia */
            BigDecimal convivencia = new BigDecimal(ascendiente.getConvivencia());
			// Obtiene una edad
			/** edadAs */
            int edadAs = 2024 - ascendiente.getAnioNacimiento();

			// Obtiene un grado de discapacidad
			/** disca */
            int disca = ascendiente.getDiscapacidad();

			// Incrementa el número total de ascendientes
            numAsc = numAsc + 1;

			// The age groups are exclusive: an ascendant over 74 counts only in numas75a, and
			// numas65a takes those from 65 to 74 or younger ones with a disability. Example: born
			// 1947 is 77 and goes to numas75a; born 1970 with degree 1 goes to numas65a.
			if ((edadAs > 74)) {
				// Incrementa el número de ascendientes de mas de 75 años
                numAs75A = numAs75A + 1;
				// The "en" counters take only ascendants whose convivencia is exactly 1; any other
				// value, including 0, counts only in the plain counter.
				if (convivencia.intValue() == 1) {
					// Incrementa el número de ascendientes de mas de 75 años y con convivencia
                    numAs75AEn = numAs75AEn + 1;
				}
			} else {
				if (!(edadAs > 64) && !(disca != 0)) {
					// Ni mayor de 65 años ni con discapacidad: no computa
				} else {
					// Incrementa el número de ascendientes de mas de 65 años o discapacitados
                    numAs65A = numAs65A + 1;
					if (convivencia.intValue() == 1) {
						// Incrementa el número de ascendientes de mas de 65 años o discapacitados y con convivencia
                        numAs65AEn = numAs65AEn + 1;
					}
				}
			}

			// Comprueba el valor de discapacidad
			if (disca == 1) {
				// Incrementa el número de ascendientes con discapacidad igual a 1
                numAs3365 = numAs3365 + 1;
				// Incrementa el número de ascendientes con discapacidad igual a 1 y con convivencia
				if (convivencia.intValue() == 1) {
                    numAs3365En = numAs3365En + 1;
				}
				// Comprueba si el ascendiente tiene movilidad reducida
				if (ascendiente.isMovilidadReducida()) {
					// Incrementa el número de ascendientes con movilidad reducida
                    numAsMov = numAsMov + 1;
					if (convivencia.intValue() == 1) {
						// Incrementa el número de ascendientes con movilidad reducida y con convivencia
                        numAsMovEn = numAsMovEn + 1;
					}
				}
			} else if (disca == 2) {
				// Incrementa el número de ascendientes con discapacidad igual a 2
                numAs65 = numAs65 + 1;
				// Incrementa el número de ascendientes con discapacidad igual a 2 y con convivencia
				if (convivencia.intValue() == 1) {
                    numAs65En = numAs65En + 1;

				}
			}


           ascendiente = null;
            convivencia = null;
        }
       ascendientes = null;

		// Número total de ascendientes
		perceptorBean.setValor("numas", numAsc);

		// Número de ascendientes de mas de 65 años o con discapacidad
		perceptorBean.setValor("numas65a", numAs65A);

		// Número de ascendientes de mas de 65 años o con discapacidad y con convivencia
		perceptorBean.setValor("numas65aen", numAs65AEn);

		// Número de ascendientes de mas de 75 años
		perceptorBean.setValor("numas75a", numAs75A);

		// Número de ascendientes de mas de 75 años y con convivencia
		perceptorBean.setValor("numas75aen", numAs75AEn);

		// Número de ascendientes con discapacidad igual a 1
		perceptorBean.setValor("numas3365", numAs3365);

		// Número de ascendientes con discapacidad igual a 1 y con convivencia
		perceptorBean.setValor("numas3365en", numAs3365En);

		// Número de ascendientes con discapacidad igual a 2
		perceptorBean.setValor("numas65", numAs65);

		// Número de ascendientes con discapacidad igual a 2 y con convivencia
		perceptorBean.setValor("numas65en", numAs65En);

		// Número de ascendientes con movilidad reducida
		perceptorBean.setValor("numasmov", numAsMov);

		// Número de ascendientes con movilidad reducida y con convivencia
		perceptorBean.setValor("numasmoven", numAsMovEn);

	}

	/**
	 * Método que inicializa la variable regularizacion
	 * 
	 * @param perceptorBean bean del perceptor
	 */
	private void setRegularizacion(PerceptorBean perceptorBean) {
		/** causa */
        boolean[] causa = (boolean[]) perceptorBean.getValor("causa"); // Causas de regularización
		/** regularizacion */
        boolean regularizacion = false;
		// Recorre el array de causas de regularización para ver si alguna está seleccionada
		for (int i = 1; i < causa.length; i++) {
			// Each cause is read through the indexed getter, starting at index 1, so causa[0]
			// never turns regularization on. The loop stops at the first selected cause.
			if ((Boolean) perceptorBean.getValor("causa",i)) {
				// Hay regularización si al menos una de las causas está seleccionada
				regularizacion = true;
				break;
			}
		}
		// Actualiza la variable
		perceptorBean.setValor("regularizacion", Boolean.valueOf(regularizacion));

	}

	/**
	 * Comprueba que la cadena solo contiene letras mayúsculas y dígitos.
	 * 
	 * @param sCadena cadena a evaluar
	 * @return  si es valida   
	 */
	private boolean validaNifMayus(String sCadena) {
		/** longitud */
        int longitud = sCadena.length();

		/** letrasValidas */
        String letrasValidas = VALIDOSNIF;

		// Each character must be an uppercase ASCII letter or a digit. An empty string passes,
		// which is why validar tests for emptiness first. Example: "AB-1" fails on the hyphen, and
		// lowercase letters always fail.
		for (int i = 0; i < longitud; i++) {
			if (letrasValidas.indexOf((sCadena.charAt(i))) == -1) {
				return false;

			}
		}
		return true;
	}

    /**
     * Ordena descendientes por año de nacimiento.
     *
     * @param perceptorBean El object perceptor bean
     */
    protected void ordenarDescendientes(PerceptorBean perceptorBean) {

		/** descendientes */
        List<DescendienteBean> descendientes =
                (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		/** descendientesOrdenados */
		List<DescendienteBean> descendientesOrdenados =
                (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);

        // The target list is reused: it is cleared, then padded with copies of one new bean so
        // that Collections.copy has room. That method throws IndexOutOfBoundsException when the
        // destination is shorter than the source.
        descendientesOrdenados.clear();
		// crea una copia de la lista de descendientes
        descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(), perceptorBean.createDescendienteBean()));
			// Overwrites the placeholders with references to the input beans, so both lists hold
			// the same DescendienteBean objects.
			Collections.copy(descendientesOrdenados, descendientes);
		// Sorts by birth year ascending, oldest first. Collections.sort is stable, so descendants
		// born in the same year keep their input order, which affects the per-position amounts in
		// the minimum calculation.
		Collections.sort(descendientesOrdenados, new Comparator<DescendienteBean>() {
			@Override
			public int compare(DescendienteBean o1, DescendienteBean o2) {
				return o1.getAnioNacimiento() - o2.getAnioNacimiento();
			}
		});
		// Stores the sorted list back under the same key that calculoYComputoDeDescendientes and
		// the minimum calculations read.
		perceptorBean.setValor(DESCENDIENTES_ORDENADOS, descendientesOrdenados);
		descendientes = null;
        descendientesOrdenados = null;
	}

    /**
     * Devuelve 'true' si procede: aviso monoparental.
     *
     * @param perceptorBean El object perceptor bean
     * @return true, if successful
     */
    @Override
    public boolean avisoMonoparental(PerceptorBean perceptorBean) {
		/** descendientes */
        List<DescendienteBean> descendientes =
                (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		/** nD */
        int nD = descendientes.size();
		// Returns false as soon as a descendant was born after 2006 or has discapacidad 2. It
		// returns true when no descendant matches, including when the list is empty.
		for (int i = 0; i < nD; i++) {
			/** d */
            DescendienteBean d = descendientes.get(i);
			/** anioDesc */
            int anioDesc = d.getAnioNacimiento();
			/** disca */
            int disca = d.getDiscapacidad();
			if (anioDesc > 2006) {
				return false;
			} else if (anioDesc <= 2006) {
				if (disca == 2) {
					return false;
                }
			} d = null;
		}
		descendientes = null;
		return true;
	}

    /**
     * Devuelve 'true' si procede: aviso tipo a.
     *
     * @param perceptorBean El object perceptor bean
     * @return true, if successful
     */
    @Override
    public boolean avisoTipoA(PerceptorBean perceptorBean) {

		// Warns only under regularization and only when none of causes 9, 10 and 11 is selected.
		if (!(Boolean) perceptorBean.getValor("regularizacion")) {
			return false;
        }

        boolean[] causa = (boolean[]) perceptorBean.getValor(ERR_CAUSA);
		// The division below needs a non-zero percibido; validar's R9059 requires one whenever
		// regularization is on.
		if ((causa[9] == false) && (causa[11] == false) && (causa[10] == false)) {

			/** tipoACalculado
             * Cociente entre retenido y percibido, truncado a cuatro decimales. */
            BigDecimal tipoACalculado = perceptorBean.getValorAsBigDecimal("retenido")
					.divide(perceptorBean.getValorAsBigDecimal("percibido"), 10, BigDecimal.ROUND_HALF_UP).setScale(4, BigDecimal.ROUND_DOWN);

			/** porcentajeTipoA */
            BigDecimal porcentajeTipoA =  perceptorBean.getValorAsBigDecimal(ERR_TIPOA).divide(BigDecimal.valueOf(100));

			/** diferencia */
            BigDecimal diferencia =  porcentajeTipoA.subtract(tipoACalculado).abs();

			/** resultado */
			int resultado = PerceptorBeanTipos.MARGEN_ERROR_TIPO.compareTo(diferencia);

			diferencia = null;
            tipoACalculado = null;

			// resultado is negative exactly when diferencia exceeds MARGEN_ERROR_TIPO, so this
			// returns true only when tipoa / 100 and retenido / percibido differ by more than the
			// margin. Example: retenido 750 and percibido 5000 give 0.1500; tipoa 16 gives 0.16;
			// the difference is 0.0100.
			if (resultado != 0 && resultado <= 0) {
				return true;

			}
		}
		return false;
	}

    /**
     * Devuelve 'true' si procede: avisos base a.
     *
     * @param perceptorBean El object perceptor bean
     * @return true, if successful
     */
    @Override
    public boolean avisosBaseA(PerceptorBean perceptorBean) {
		if (!(Boolean) perceptorBean.getValor("regularizacion")) {
			return false;

        }

		boolean[] causa = (boolean[]) perceptorBean.getValor(ERR_CAUSA);
		// Warns when basea was left at zero under a regularization that uses none of causes 9, 10
		// and 11.
		if ((causa[11] == false) && (causa[10] == false) && (causa[9] == false)
                        && perceptorBean.getValorAsBigDecimal(ERR_BASEA).compareTo(BigDecimal.ZERO) == 0) {
			return true;

        }

		return false;

	}

    /**
     * Devuelve 'true' si procede: avisos retrib a.
     *
     * @param perceptorBean El object perceptor bean
     * @return true, if successful
     */
    @Override
    public boolean avisosRetribA(PerceptorBean perceptorBean) {
		// Warns under cause 11 when retrib is below percibido. The indexed getter result is cast
		// to Boolean, the same way setRegularizacion reads causes.
		if ((Boolean) perceptorBean.getValor("regularizacion") && (Boolean) perceptorBean.getValor("causa", 11)
                        && perceptorBean.getValorAsBigDecimal(ERR_RETRIB)
                                        .compareTo(perceptorBean.getValorAsBigDecimal(ERR_PERCIBIDO)) < 0) {
			return true;
        }

		return false;

	}

    /**
     * Validar post calculos.
     *
     * @param perceptorBean El object perceptor bean
     * @return true, if successful
     */
    @Override
    public boolean validarPostCalculos(PerceptorBean perceptorBean) {
        // Reads base, minperfa and minopago, which only calcular writes, so calcular must run
        // before this method.
        boolean[] causa = (boolean[])perceptorBean.getValor(ERR_CAUSA);
		// Cause 1 requires base to differ from basea, and cause 2 requires minperfa to differ from
		// minperfaa. compareTo ignores scale, so 100.0 and 100.00 count as equal.
		if (causa[1]) {
			if (perceptorBean.getValorAsBigDecimal("base").compareTo(perceptorBean.getValorAsBigDecimal(ERR_BASEA)) == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9083",
                        "De los datos introducidos no se desprende que se hayan producido variaciones en la base para determinar el tipo de retenci\u00f3n, lo cual es incompatible con la causa de regularizaci\u00f3n consignada.",
                        ERR_BASEA, -1));
			}
		}

		if (causa[2]) {
			if (perceptorBean.getValorAsBigDecimal("minperfa").compareTo(perceptorBean.getValorAsBigDecimal(ERR_MINPERFAA)) == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9084",
                        "De los datos introducidos no se desprende que se hayan producido variaciones en el m\u00ednimo personal y familiar para determinar el tipo de retenci\u00f3n, lo cual es incompatible con la causa de regularizaci\u00f3n consignada.",
                        ERR_MINPERFAA, -1));
			}
		}

		// A negative minopago can come from the subtracting branches of regularizacion (a1.2 and
		// a2.1). With a non-zero minopagoa it is reported as R9085.
		if ((Boolean) perceptorBean.getValor("regularizacion")
                        && perceptorBean.getValorAsBigDecimal(ERR_MINOPAGOA).compareTo(BigDecimal.ZERO) != 0
                        && perceptorBean.getValorAsBigDecimal("minopago").compareTo(BigDecimal.ZERO) < 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                        "R9085",
                        "La cantidad consignada en importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para la vivienda determinado antes de la regularizaci\u00f3n es incorrecta.", ERR_MINOPAGOA, -1));
		}
		// Returns true only when the error list is empty, so any error left from validar on the
		// same bean also makes this false.
		return perceptorBean.getErr().isEmpty();
	}

    /**
     * Obtiene el version.
     *
     * @return el version
     */
    @Override
    public String getVersion(){

	    // Carga fichero de propiedades
	    Properties prop = new Properties();
	    // An IOException while loading leaves prop empty, so getProperty then returns null.
	    try {
	    	//Lee Propiedades
	    	prop.load(this.getClass().getResourceAsStream("/WEB-INF/R242/modelo.properties"));
	    }
	    catch (IOException e) {
	    }
	    return prop.getProperty("version.mc");
	  }


    /**
     * Crea un object perceptor bean from json.
     *
     * @param perceptorJson El object perceptor json
     * @return el perceptor bean
     */
    @Override
    public PerceptorBean createPerceptorBeanFromJson(String perceptorJson) {

		// Este adaptador es necesario porque Gson no sabe como instanciar la interfaz DescendienteBean,
		// de forma que se le indica que para deserializar un DescendienteBean debe instanciar un DescendienteBeanImpl
        class DescendienteAdapter extends TypeAdapter<DescendienteBean> {

            @Override
            public DescendienteBean read(JsonReader reader) throws IOException {
                // A JSON null yields a null list element instead of a bean.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }

                /** anioNacimiento */
                int anioNacimiento = 0;
                /** anioAdopcion */
                int anioAdopcion = 0;
                /** porEntero */
                boolean porEntero = false;
                /** discapacidad */
                int discapacidad = 0;
                /** movilidadReducida */
                boolean movilidadReducida = false;

                // Fields may arrive in any order, and unknown names are skipped. Missing fields
                // keep 0 or false, so an absent anioAdopcion reads as no adoption.
                reader.beginObject();
                String name;
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("anioNacimiento".equals(name)) {
                        anioNacimiento = reader.nextInt();
                    } else if ("anioAdopcion".equals(name)) {
                        anioAdopcion = reader.nextInt();
                    } else if ("porEntero".equals(name)) {
                        porEntero = reader.nextBoolean();
                    } else if ("discapacidad".equals(name)) {
                        discapacidad = reader.nextInt();
                    } else if ("movilidadReducida".equals(name)) {
                        movilidadReducida = reader.nextBoolean();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // Builds the implementation class for the DescendienteBean interface type.
                return new DescendienteBeanImpl(anioNacimiento, anioAdopcion, porEntero, discapacidad, movilidadReducida);
            }

            @Override
            public void write(JsonWriter writer, DescendienteBean value) throws IOException {
                
            }
        }

		// Este adaptador es necesario porque Gson no sabe como instanciar la interfaz AscendienteBean,
		// de forma que se le indica que para deserializar un AscendienteBean debe instanciar un AscendienteBeanImpl
        class AscendienteAdapter extends TypeAdapter<AscendienteBean> {

            @Override
            public AscendienteBean read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }

                /** anioNacimiento */
                int anioNacimiento = 0;
                /** convivencia */
                int convivencia = 0;
                /** discapacidad */
                int discapacidad = 0;
                /** movilidadReducida */
                boolean movilidadReducida = false;

                // Same reading pattern as the descendant adapter. A missing convivencia stays 0,
                // and the minimum calculations later divide by it.
                reader.beginObject();
                String name;
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("anioNacimiento".equals(name)) {
                        anioNacimiento = reader.nextInt();
                    } else if ("convivencia".equals(name)) {
                        convivencia = reader.nextInt();
                    } else if ("discapacidad".equals(name)) {
                        discapacidad = reader.nextInt();
                    } else if ("movilidadReducida".equals(name)) {
                        movilidadReducida = reader.nextBoolean();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                return new AscendienteBeanImpl(anioNacimiento, convivencia, discapacidad, movilidadReducida);
            }

            @Override
            public void write(JsonWriter writer, AscendienteBean value) throws IOException {
                
            }
        }

		/** gson */
        Gson gson = new GsonBuilder().registerTypeAdapter(DescendienteBean.class, new DescendienteAdapter())
                        .registerTypeAdapter(AscendienteBean.class, new AscendienteAdapter()).create();
		// Gson fills PerceptorBeanImpl by reflection and sends every DescendienteBean and
		// AscendienteBean it meets through the adapters registered above.
		return gson.fromJson(perceptorJson, PerceptorBeanImpl.class);
	}
    
    /**
     * Comprueba si todos los caracteres de la cadena son alfabéticos AEAT (admitiendo extendidos).
     */
    public static boolean esAlfabeticoAEAT(String sCadena){
        // An empty string returns true, and a null string throws inside the try and returns false.
        // Each character is checked with the extended set, so lowercase and accented letters pass
        // but digits do not.
        try{
            for(int i=0;i<sCadena.length();i++) 
                if (!esAlfabeticoAEAT(sCadena.charAt(i),true)) return false;
            return true;                    

        } catch (Exception ex) { return false; }
    }

    /**
     * Método para comprobar si el carácter está en el conjunto alfabético AEAT.
     * Con admitirExtendido se aceptan además minúsculas ASCII [97a122], ç, ñ y vocales
     * acentuadas o con diéresis (ISO-8859-1).
     * Siempre se aceptan mayúsculas ASCII [65a90], Ñ, Ç, espacio, apóstrofo, guion,
     * punto, coma, dos puntos, guion bajo, paréntesis y &amp;.
     */
    public static boolean esAlfabeticoAEAT(char c, boolean admitirExtendido){
        try{
            if (admitirExtendido){
                if ((byte) c >= 97 && (byte) c <= 122) return(true);
                if (c == 231) return(true); // ç
                if (c == 241) return(true); // ñ

                // Caracteres con acentos o diéresis
                if(c == 225||c == 193||c == 192||c == 224||c == 228||c == 196) return(true); // áÁÀàäÄ

                if(c == 233||c == 201||c == 200||c == 232||c == 235||c == 203) return(true); // éÉÈèëË

                if(c == 237||c == 205||c == 204||c == 236||c == 239||c == 207) return(true); // íÍÌìïÏ

                if(c == 243||c == 211||c == 210||c == 242||c == 246||c == 214) return(true); // óÓÒòöÖ

                if(c == 250||c == 218||c == 217||c == 249||c == 252||c == 220) return(true); // úÚÙùüÜ
            }

            // esAlfabetico covers only uppercase A to Z. Digits are never accepted here, which is
            // what separates this set from esAlfanumericaAEAT.
            if (esAlfabetico(c)) return true;
            if (c == 209) return(true);  // Ñ
            if (c == 199) return(true);  // Ç
            if (c == 45) return(true);   // -
            if (c == 32) return(true);   // espacio
            if (c == 39) return(true);   // ' apostrofe
            if (c == 46) return(true);   // .
            if (c == 44) return(true);    // ,
            if (c == 58) return(true);    // :
            if (c == 95) return(true);    // _
            if (c == 40) return(true);    // (
            if (c == 41) return(true);    // )
            if (c == 38) return(true);    // &
            return(false);
        } catch (Exception ex) { return false; }
    }

    public static boolean esAlfabetico(char c){
       return(   ascii65a90      (c)
              ); 
    }

	private static boolean ascii65a90(char c) {
		return ((byte) c >= 65 && (byte) c <= 90);
	}

	/**
	 * Método para comprobar si todos los caracteres de la cadena están en el conjunto AEAT de alfanuméricos:
	 * alfabéticos AEAT, dígitos [48a57], ';' y '/'.
	 * @param sCadena Cadena a comprobar.
	 */
	public static boolean esAlfanumericaAEAT(String sCadena) {
		// Same loop as esAlfabeticoAEAT(String): an empty string passes and a null one returns
		// false.
		try {
			for (int i = 0; i < sCadena.length(); i++)
			   if (!esAlfanumericaAEAT(sCadena.charAt(i))) return false;
			return true;
		} catch (Exception Ex) {
			return false;
		}
	}
	public static boolean esAlfanumericaAEAT(char c) {
		try {
			// Always uses the extended alphabetic set first, then adds digits, ';' and '/'.
			if (esAlfabeticoAEAT(c, true)) return true;
			if (esNumerica  (c))       return true;
			if (c == 59) return(true); // ;
			if (c == 47) return(true); // /
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	// Método público para comprobar si el carácter es numérico o no.
	public static boolean esNumerica(char c) {
		return (ascii48a57(c));
	}

	private static boolean ascii48a57(char c) {
		return ((byte) c >= 48 && (byte) c <= 57);
	}
}
