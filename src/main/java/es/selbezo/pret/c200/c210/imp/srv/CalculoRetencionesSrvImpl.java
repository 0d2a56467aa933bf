/*
 * Validates and computes an annual withholding-tax calculation kept in a PerceptorBean, whose
 * values are read and written through string keys. validar first derives descendant and ascendant
 * counts, sorts the descendants and sets the regularizacion flag from the selected causes, then
 * records each broken rule as an ErrorValidacionBean. calcular runs a fixed pipeline: expenses and
 * net income, then the reductions and the personal and family minimum, then the tax scale, the
 * housing-loan reduction and finally the rate and annual amount. When causes are selected it adds
 * a regularisation pass. validarPostCalculos and the aviso methods inspect the computed values
 * afterwards, each step writes its formula through escribirDesarrollo, and a JSON entry point
 * builds a bean with Gson.
 */
package es.selbezo.pret.c200.c210.imp.srv;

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
import es.selbezo.pret.c200.c210.api.srv.CalculoRetencionesSrv;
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
 * Has no mutable fields: every input and result lives in the PerceptorBean passed to each method,
 * and the methods share data only by writing a key that a later method reads.
 */
public class CalculoRetencionesSrvImpl implements CalculoRetencionesSrv{

	private static final long serialVersionUID = 1L;
	private static final String REGULARIZACION_CONSIGNADA = "regularizaci\u00f3n consignada.";
	/**
	 * Shared message for R9032, R9037 and R9046, the errors raised when cause 9, 10 or 11 is
	 * selected together with any other cause.
	 */
	private static final String REGULARIZACION_INCOMPATIBLES_ENTRE_SI = "Ha seleccionado causas de regularizaci\u00f3n incompatibles entre s\u00ed.";
	/**
	 * Allowed characters for validaNifMayus: uppercase ASCII letters and digits only. A lowercase
	 * letter, a space or a hyphen makes the NIF fail with R9002, R9006 or R9016.
	 */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/** para validar si aplica reduccion por vivienda habitual */
	private static final BigDecimal	LIMITE_33007_CON_20 = new BigDecimal("33007.20");
	/** limite de retribuciones para aplicar el limite de cuota del 43% **/
	private static final BigDecimal	LIMITE_22000 = new BigDecimal("22000.00");
	/** 43% limite de la cuota **/
	private static final BigDecimal	LIMITE = new BigDecimal("0.43");
	/** 2% minoracion vivienda habitual **/
	private static final BigDecimal	CERODOS = new BigDecimal("0.02");
	/** 1200 reduccion por desempleados */
	private static final BigDecimal	BD1200 = new BigDecimal("1200.00");
	/** 600 reduccion por mas de dos descendientes y por pensionistas */
	private static final BigDecimal	BD600 = new BigDecimal("600.00");
	/** 30% limite de la reduccion por rendimientos irregulares y tipo del tramo 3 de la escala */
	private static final BigDecimal	BD030 = new BigDecimal("0.30");
	/** 90000 limite maximo de la reduccion por rendimientos irregulares **/
	private static final BigDecimal	BD90000 = new BigDecimal("90000.00");  
	/** 5550 minimo personal del contribuyente general*/
	private static final BigDecimal	BD5550 = new BigDecimal("5550.00");
	/** 2000 gastos deducibles generales e incremento por movilidad geografica */
	private static final BigDecimal	BD2000 = new BigDecimal("2000.00");
	/** 1400 incremento minimo personal del contribuyente mayor de 75 anios general */
	private static final BigDecimal	BD1400 = new BigDecimal("1400.00");
	/** 8100 maximo minimo personal general */
	private static final BigDecimal	BD8100 = new BigDecimal("8100.00");
	/** 7750 incremento de gastos por discapacidad de grado maximo o con movilidad reducida */
	private static final BigDecimal	BD7750 = new BigDecimal("7750.00");
	/** 3500 incremento de gastos por discapacidad */
	private static final BigDecimal	BD3500 = new BigDecimal("3500.00");
	/** 1150 incremento minimo personal por edad mayor de 65 anios, tambien por ascendiente */
	private static final BigDecimal	BD1150 = new BigDecimal("1150.00");
	/** 2400 incremento por primer descendiente menor de 25 anios */
	private static final BigDecimal	BD2400 = new BigDecimal("2400.00");
	/** 2700 incremento por segundo descendiente menor de 25 anios*/
	private static final BigDecimal	BD2700 = new BigDecimal("2700.00");
	/** 4000 incremento por tercer descendiente menor de 25 anios */
	private static final BigDecimal	BD4000 = new BigDecimal("4000.00");
	/** 4500 incremento por cuarto descendiente o posterior menor de 25 anios */
	private static final BigDecimal	BD4500 = new BigDecimal("4500.00");
	/** 2800 incremento por descendiente menor de 3 anios */
	private static final BigDecimal	BD2800 = new BigDecimal("2800.00");
	/** 9000 minimo por discapacidad de grado maximo */
	private static final BigDecimal	BD9000 = new BigDecimal("9000.00");
	/** 3000 minimo por discapacidad y por gastos de asistencia */
	private static final BigDecimal	BD3000 = new BigDecimal("3000.00");
	/** 1980 importe sumado al minimo personal y familiar cuando hay anualidades por alimentos */
	private static final BigDecimal	BD1980 = new BigDecimal("1980.00");

	/**
	 * Divisor used by tipoPrevioRetencion to halve the cuota into cuotacm.
	 */
	private static final BigDecimal BD2 = new BigDecimal("2.00");
	/**
	 * Together with BD5565, BD16825 and BD15 this drives reduccionDeCaracterGeneral. A net income
	 * up to 13115 gets the full 5565. Between 13115 and 16825 the reduction falls by 1.5 for each
	 * euro, reaching exactly zero at 16825 because 1.5 * 3710 = 5565.
	 */
	private static final BigDecimal	BD13115 = new BigDecimal("13115.00");
	private static final BigDecimal BD5565 = new BigDecimal("5565.00");
	private static final BigDecimal BD16825 = new BigDecimal("16825.00");
	private static final BigDecimal BD15 = new BigDecimal("1.5");
	/**0.40 proporcion de la cuota para rendimientos obtenidos en Ceuta y Melilla */
	private static final BigDecimal	BD040 = new BigDecimal("0.40");
	/** 660.14 importe maximo de la minoracion por pagos de prestamos antes de la regularizacion */
	private static final BigDecimal	BD66014 = new BigDecimal("660.14");
	/** 12450 es el tramo de cuota 1 de la escala*/
	private static final BigDecimal	BD12450 = new BigDecimal("12450.00");
	/** 0.19 es el porcentaje base que calcula el tramo */
	private static final BigDecimal	BD019 = new BigDecimal("0.19");
	/** 20200 es el limite de la base liquidable del tramo*/
	private static final BigDecimal	BD20200 = new BigDecimal("20200.00");
	/** 2365.50 es la cuota acumulada al inicio del tramo 2 de la escala */
	private static final BigDecimal	BD236550 = new BigDecimal("2365.50");
	/** 0.24 es el porcentaje base que calcula el tramo 2 de la escala*/
	private static final BigDecimal	BD024 = new BigDecimal("0.24");
	/** 60000 es el limite de la base liquidable del tramo 4*/
	private static final BigDecimal	BD60000 = new BigDecimal("60000.00");
	/** 8725.50 es la cuota acumulada al inicio del tramo 4 de la escala */
	private static final BigDecimal	BD872550 = new BigDecimal("8725.50");
	/** 0.45 es el porcentaje base que calcula el tramo 5 de la escala*/
	private static final BigDecimal	BD045 = new BigDecimal("0.45");
	/** 17901,50 es la cuota acumulada al inicio del tramo 5 de la escala */
	private static final BigDecimal	BD1790150 = new BigDecimal("17901.50");
	/** 0.47 es el porcentaje base que calcula el tramo 6 de la escala*/
	private static final BigDecimal	BD047 = new BigDecimal("0.47");
	/** 300000 es el limite de la base liquidable del tramo 5*/
	private static final BigDecimal	BD300000 = new BigDecimal("300000.00");
	/** 125901,50 es la cuota acumulada al inicio del tramo 6 de la escala */
	private static final BigDecimal	BD12590150 = new BigDecimal("125901.50");
	
	/** limite de la base liquidable del tramo 3 de la escala **/
	private static final BigDecimal	BD35200 = new BigDecimal("35200.00");
	/** cuota para tramo 3 de la escala **/
	private static final BigDecimal BD42255 = new BigDecimal("4225.50");
	/** porcentaje del tramo 4 de la escala **/
	private static final BigDecimal BD037 = new BigDecimal("0.37");
	
	/** computo del descendiente por mitad **/
	private static final String POR_MITAD = "Por mitad";
	/** computo del descendiente por entero **/
	private static final String POR_ENTERO = "Por entero";

	/**
	 * Bean key of the sorted copy of the descendant list built by ordenarDescendientes. The
	 * minimum calculations read descendants by index from this list, not from the unsorted one, so
	 * position means birth order.
	 */
	private static final String DESCENDIENTES_ORDENADOS = "descendientesOrdenados";

	/**
	 * Each of these keys is used twice: to read the value from the bean and as the field name
	 * attached to a validation error. Renaming one changes both the lookup and the field the error
	 * points at.
	 */
	private static final String ERR_RETRIBA = "retriba";
	private static final String ERR_MINORADO = "minorado";
	private static final String ERR_MINOPAGOA = "minopagoa";
	private static final String ERR_TIPOA = "tipoa";
	private static final String ERR_MINPERFAA = "minperfaa";
	private static final String ERR_BASEA = "basea";
	private static final String ERR_CAUSA = "causa";
	private static final String ERR_PRESVIV= "presviv";
	private static final String ERR_DESCENDIENTES = "descendientes";
	private static final String ERR_NIFCON = "nifcon";
	private static final String ERR_ANOPER = "anoper";
	private static final String ERR_NIFPER = "nifper";
	private static final String ERR_NIFRET = "nifret";
	private static final String ERR_SITUFAM = "situfam";
	private static final String ERR_PERCIBIDO = "percibido";
	private static final String ERR_RETRIB = "retrib";
	private static final String ERR_IRREGULAR1 = "irregular1";
	
	/**
	 * Income thresholds chosen by situfam and numdes. rendimientosExentosDeRetencion compares
	 * retrib with threshold + pension + desem to decide exemption, and
	 * rendimientosSujetosARetencion caps the cuota at 43% of retrib minus that same sum. BD17634
	 * is the largest of them and also serves as the outer filter.
	 */
	private static final BigDecimal BD17634 = new BigDecimal("17634.00");
	private static final BigDecimal BD15947 = new BigDecimal("15947.00");
	private static final BigDecimal BD17100 = new BigDecimal("17100.00");
	private static final BigDecimal BD15456 = new BigDecimal("15456.00");
	private static final BigDecimal BD16481 = new BigDecimal("16481.00");
	private static final BigDecimal BD14000 = new BigDecimal("14000.00");
	private static final BigDecimal BD14516 = new BigDecimal("14516.00");
	private static final BigDecimal BD15093 = new BigDecimal("15093.00");


	/**
	 * Runs the counting and flag steps before any rule because later rules read their results:
	 * numdes for R9014, regularizacion for the whole second half. Each failed rule records one
	 * error and checking continues, so one call can report many errors. desdeFichero only changes
	 * which code and message are used for a missing birth year or a missing percibido.
	 */
	@Override
	public boolean validar(PerceptorBean perceptorBean, boolean desdeFichero) {

		// Also sorts the descendants into descendientesOrdenados and stores numdes. The situfam
		// check below and the later calcular pipeline depend on both, so this must run first.
		calculoYComputoDeDescendientes (perceptorBean);
		calculoYComputoDeAscendientes(perceptorBean);

		//solo debe seleccionarse la casilla de regularizacion si hay alguna causa marcada
		setRegularizacion(perceptorBean);

		// Se borran los errores si la lista no existe.
		if (perceptorBean.getErr() == null){
			// The setErr calls below and the final isEmpty test need a list to exist.
			perceptorBean.borrarErr();
		}
		// One ValidaNif instance serves every NIF in this method, and checkNif is called again
		// before each group of tests that reads its result.
		ValidaNif vln = new ValidaNif();

		////////////////////////////////////////////////////////////////////////
		// 1. check que el retenedor exista 							 		//
		// 2. valida el nif retenedor								     		//
		// 3. valida el nombre retenedor								 		//
		////////////////////////////////////////////////////////////////////////
		String nifRet = (String)perceptorBean.getValor(ERR_NIFRET);
		// The tests form an else-if chain. An empty NIF gives only R9001, and a NIF with a
		// character outside VALIDOSNIF gives only R9002. Only a NIF that passes both can get
		// R9003, from a checkNif result of -1 or from isOk().
		int resul = vln.checkNif(nifRet);
		if ("".equals(nifRet.trim()) ) 
            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
            		"R9001", "No existe NIF del retenedor.", ERR_NIFRET, -1));
        else if ( !validaNifMayus(nifRet)) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                		"R9002", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
        }
        else if(resul == -1 || !vln.isOk()){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9003", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
		}
		
		String nifRetenedor = (String)perceptorBean.getValor(ERR_NIFRET);
		String nombreRetenedor = (String)perceptorBean.getValor("aperet");
		// The name is checked only when both the NIF and the name are present. A natural person's
		// name must pass esAlfabeticoAEAT; any other name must pass esAlfanumericaAEAT, which also
		// allows digits, ';' and '/'.
		if (!"".equals(nifRetenedor.trim()) && !"".equals(nombreRetenedor)) {
			resul = vln.checkNif(nifRetenedor);
			if ((vln.esPersonaFisica(resul, false) && !esAlfabeticoAEAT(nombreRetenedor)) ||
				(!vln.esPersonaFisica(resul, false) && !esAlfanumericaAEAT(nombreRetenedor))) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
					"R9004", "Nombre del retenedor incorrecto.", ERR_NIFPER, -1));
			}
		}
		
		// The perceptor must be a natural person. An empty NIF, or one that esPersonaFisica
		// rejects, gives R9005 before the character and checksum tests are reached.
		String nifPer = (String)perceptorBean.getValor(ERR_NIFPER);
		resul = vln.checkNif(nifPer);
		if ("".equals(nifPer.trim()) || !vln.esPersonaFisica(resul, false)) 
	            perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
	            		"R9005", "NIF del perceptor obligatorio de persona f\u00EDsica.", ERR_NIFPER, -1));
	        else if ( !validaNifMayus(nifPer)) { 
		        perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
		        		"R9006", "NIF del perceptor obligatorio de persona f\u00EDsica.", ERR_NIFPER, -1));
			} else if(resul == -1 || !vln.isOk()){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
						"R9007", "NIF del perceptor incorrecto.", ERR_NIFPER, -1));
	   	}
		
		// A zero birth year counts as missing. The flag then skips the range test, so the same
		// field does not also get R9012.
		boolean bValidarRangoAnio = true;
		Integer anioPer = (Integer)perceptorBean.getValor(ERR_ANOPER);
		if(anioPer == 0) {
			if (!desdeFichero) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9010", "A\u00F1o de nacimiento del perceptor obligatorio.", ERR_ANOPER, -1));
			} else {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9011", "A\u00F1o nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
			}
			bValidarRangoAnio = false;
		}
		// Accepts only birth years within the fixed bounds written in this condition, both ends
		// inclusive.
		if (bValidarRangoAnio && ((anioPer < 1905) || (anioPer > 2021))) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
				"R9012", "A\u00F1o nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
		}
		

		int situFam = (Integer)perceptorBean.getValor(ERR_SITUFAM);
		// situfam must be 1, 2 or 3. The exemption and 43% limit tables in the calculation only
		// have rows for these three values.
		if(situFam < 1 || situFam > 3) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9013", "La situaci\u00F3n familiar del perceptor es obligatoria.", ERR_SITUFAM, -1));
		}

		int numDes = (Integer)perceptorBean.getValor("numdes");
		// Relies on numdes, stored by calculoYComputoDeDescendientes at the top of this method,
		// which counts every listed descendant whatever their age.
		if (situFam == 1 && numDes == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9014", "La situaci\u00F3n familiar \"1\" exige que el contribuyente tenga al menos un descendiente que d\u00E9 derecho a la reducci\u00F3n de la tributaci\u00F3n conjunta para familias monoparentales.", ERR_SITUFAM, -1));
		}
		
		// Only situfam 2 requires the spouse NIF. The chain stops at the first failure, and its
		// last step rejects a spouse NIF equal to the perceptor's.
		if(situFam == 2){
			String nifCon = (String)perceptorBean.getValor(ERR_NIFCON);
			resul = vln.checkNif(nifCon);
			if ("".equals(nifCon.trim())) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9015", "NIF del c\u00F3nyuge obligatorio.", ERR_NIFCON, -1));
			} else if ( !validaNifMayus(nifCon)) { 
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
					"R9016", "El NIF del c\u00F3nyuge es incorrecto.", ERR_NIFCON, -1));
		    } else if(resul == -1 || !vln.isOk()) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9017", "El NIF del c\u00F3nyuge es incorrecto.", ERR_NIFCON, -1));	
			} else if (!vln.esPersonaFisica(resul, false)) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
						"R9018", "El NIF del c\u00F3nyuge ha de ser de persona f\u00EDsica.", ERR_NIFCON, -1));
			} else if (nifCon.equals(nifPer)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
						"R9019", "El NIF del c\u00F3nyuge no puede ser el mismo que el del contribuyente.", ERR_NIFCON, -1));
		}
	}
		vln = null; 
		
		
		// situper must be 1 to 4, and only situper 1 also requires a contract type. The
		// calculation reads situper 2 as pensioner and 3 as unemployed, and uses situper 1 with
		// contrato 2 or 3 for the minimum rates.
		int situPer = (Integer)perceptorBean.getValor("situper");
		if (situPer != 1 && situPer != 2 && situPer != 3 && situPer != 4){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9020", "Situaci\u00F3n laboral del perceptor incorrecta.", "situper", -1));
		}
		
		int contrato = (Integer)perceptorBean.getValor("contrato");
		if (situPer == 1 && (contrato != 1 && contrato != 2 && contrato != 3 && contrato != 4)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9021", "Tipo de contrato incorrecto.", "contrato", -1));
		}

		@SuppressWarnings("unchecked")
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor(ERR_DESCENDIENTES);
		int nD = descendientes.size();
		// A descendant's age is the fixed year in the code minus the birth year. A computed age
		// over 24 without disability gives R9022. The error index is the position in the unsorted
		// list, the one the caller supplied.
		for (int i = 0; i < nD; i++) {
			int edad = 2021 - descendientes.get(i).getAnioNacimiento();
			if ((edad > 24) && (descendientes.get(i).getDiscapacidad() == 0)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9022",
						"Descendientes mayores de 25 a\u00F1os sin discapacidad no dan derecho a m\u00EDnimo.",
							ERR_DESCENDIENTES, i));
			}
			// An adoption year of 0 means no adoption and skips this check.
			if(descendientes.get(i).getAnioAdopcion() != 0 && descendientes.get(i).getAnioNacimiento() > descendientes.get(i).getAnioAdopcion()){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9024",
						"El a\u00F1o de adopci\u00F3n debe ser igual o mayor al a\u00F1o de nacimiento.",
							ERR_DESCENDIENTES, i));
			}
		}
		descendientes = null;
		@SuppressWarnings("unchecked")
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		int nA = ascendientes.size();
		// Ascendants under 65 only count if they have a disability. minimoPorAscendientes adds the
		// age-65 amount for every listed ascendant, so this rule is what keeps younger
		// non-disabled ones out of the minimum.
		for (int i = 0; i < nA; i++) {
			int edad = 2021 - ascendientes.get(i).getAnioNacimiento();
			if ((edad < 65) && (0 == ascendientes.get(i).getDiscapacidad())){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9023",
						"Ascendientes menores de 65 a\u00F1os sin discapacidad no dan derecho a m\u00EDnimo.",
							"ascendientes", i));
			}
	    }
		ascendientes = null;

		BigDecimal retrib = perceptorBean.getValorAsBigDecimal(ERR_RETRIB);
		// compareTo is used rather than equals, so both 0 and 0.00 count as missing.
		if (retrib.compareTo(BigDecimal.ZERO) == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
                    "R9025", "Las retribuciones totales son obligatorias.", ERR_RETRIB, -1));
		}
		
		BigDecimal irregular1 = perceptorBean.getValorAsBigDecimal(ERR_IRREGULAR1);
		// irregular1 is limited absolutely (90000) and relatively (30% of retrib), and both errors
		// can appear together. Example: retrib 100000 with irregular1 35000 fails only the 30%
		// test, since that limit is 30000.
		if(irregular1.compareTo(BD90000)>0){			
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
					"R9026", "La cuant\u00EDa m\u00E1xima de la reducci\u00F3n (art.\u00BA 18.2 LIRPF) no puede superar el importe de 90.000 euros.", "irregular1", -1));
		}

		if(irregular1.compareTo(retrib.multiply(BD030))>0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
					"R90281", "La cuant\u00EDa m\u00E1xima de la reducci\u00F3n (art.18.2 LIRPF) no puede superar con car\u00E1cter general," +
							" el 30% de las retribuciones totales.", "irregular1", -1));
		}

		Boolean presviv = (Boolean) perceptorBean.getValor("presviv");
		// The housing-loan payment flag is allowed only below 33007.20, the same limit
		// aplicacionReduccionPagoPrestamos uses to grant the 2% reduction.
		if (presviv && retrib.compareTo(LIMITE_33007_CON_20) >= 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(
					ErrorValidacionBean.TipoErrorValidacion.ERROR,
					"R9028",
					"Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que" +
							" en la pantalla de datos econ\u00F3micos deber\u00E1 desactivarse la casilla relativa a los pagos por pr\u00E9stamos" +
							" destinados a la adquisici\u00F3n o rehabilitaci\u00F3n de la vivienda habitual del perceptor.",
							"presviv", -1));
		}

		// Validaciones de la regularizacion
		boolean regularizacion = (Boolean) perceptorBean.getValor("regularizacion");
		BigDecimal tipoa = perceptorBean.getValorAsBigDecimal(ERR_TIPOA);
		BigDecimal minperfaa = perceptorBean.getValorAsBigDecimal(ERR_MINPERFAA);
		BigDecimal basea = perceptorBean.getValorAsBigDecimal(ERR_BASEA);
		// All regularisation inputs are read once here. causa is indexed from 1 with index 0
		// unused, and direct indexing up to 11 needs at least 12 entries.
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		boolean minorado = (Boolean) perceptorBean.getValor(ERR_MINORADO);
		BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal(ERR_MINOPAGOA);
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");
		BigDecimal retriba = perceptorBean.getValorAsBigDecimal(ERR_RETRIBA);
		BigDecimal importea = perceptorBean.getValorAsBigDecimal("importea");
		boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");
		boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
		boolean renceme = (Boolean) perceptorBean.getValor("renceme");

		if(regularizacion){
			// Cause 9 must be the only selected cause. The loop records R9032 once and stops at
			// the first other cause it finds. The cause also needs presviv and forbids any
			// positive base, minimum or rate from before the regularisation.
			if(causa[9]){ // Se ha producido la realizacion de pagos por prestamos destinados para la vivienda habitual
				for(int i = 1; i <= 11; i++){
					if(causa[i] && i != 9){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
								"R9032",
								REGULARIZACION_INCOMPATIBLES_ENTRE_SI,
								ERR_CAUSA, 9));
						break;
					}
				}

				if(!presviv){ // Si el perceptor no ha comunicado que efectua pagos no puede haber causas de regularizacion de pagos.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9033",
							"Si el perceptor no comunica que efect\u00FAa pagos por pr\u00E9stamos, la causa de regularizaci\u00F3n no puede ser la" +
							" realizaci\u00F3n de pagos por pr\u00E9stamos destinados para la adquisici\u00F3n de la vivienda habitual.",
							ERR_PRESVIV, -1));
				}

				if(basea.compareTo(BigDecimal.ZERO) > 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9034",
							"Base para calcular el tipo de retenci\u00F3n determinada antes de la regularizaci\u00F3n" +
							" incompatible con la causa de regularizaci\u00F3n consignada.",
							ERR_BASEA, -1));
				}

				if(minperfaa.compareTo(BigDecimal.ZERO) > 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9035",
							"M\u00EDnimo personal y familiar determinado antes de la regularizaci\u00F3n incompatible con la causa de regularizaci\u00F3n consignada.",
							ERR_MINPERFAA, -1));
				}

				if(tipoa.compareTo(BigDecimal.ZERO)> 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9036",
							"Tipo de retenci\u00F3n aplicado con anterioridad a la regularizaci\u00F3n incompatible con la causa de regularizaci\u00F3n" +
							" consignada.",
							ERR_TIPOA, -1));
				}

			}

			// Cause 10 follows the same exclusivity and empty-value rules as cause 9. It also
			// rejects presviv when retrib is below 33007.20, the range in which the reduction
			// would still be granted.
			if(causa[10]){ // Se ha producido la improcedencia de efectuar pagos por el prestamo para vivienda
				for(int i = 1; i <= 11; i++){
					if(causa[i] && i != 10){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
								"R9037",
								REGULARIZACION_INCOMPATIBLES_ENTRE_SI,
								ERR_CAUSA, 10));
						break;
					}
				}

				if(basea.compareTo(BigDecimal.ZERO) > 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9038",
							"Base para calcular el tipo de retenci\u00F3n determinada antes de la regularizaci\u00F3n incompatible" +
							" con la causa de regularizaci\u00F3n consignada.",
							ERR_BASEA, -1));
				}

				if(minperfaa.compareTo(BigDecimal.ZERO) > 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9039",
							"M\u00EDnimo personal y familiar determinado antes de la regularizaci\u00F3n incompatible con la causa de regularizaci\u00F3n consignada.",
							ERR_MINPERFAA, -1));
				}

				if(tipoa.compareTo(BigDecimal.ZERO)> 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9040",
							"Tipo de retenci\u00F3n aplicado con anterioridad a la regularizaci\u00F3n incompatible con" +
							" la causa de regularizaci\u00F3n consignada.",
							ERR_TIPOA, -1));
				}

				if(presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9041",
							"Si el perceptor ha comunicado que efect\u00FAa pagos para el pr\u00E9stamo de su vivienda la causa de regularizaci\u00F3n" +
							" no puede ser la improcedencia de reducci\u00F3n del tipo de retenci\u00F3n" +
							" por pagos de pr\u00E9stamos destinados a la adquisici\u00F3n o rehabilitaci\u00F3n de su vivienda habitual.",
							ERR_PRESVIV, -1));
				}
			}

			// With minorado, the earlier reduction amount must be present. It may exceed neither
			// 660.14 nor 2% of retriba truncated to cents. Example: retriba 30000 gives a ceiling
			// of 600.00, so a minopagoa of 650 fails even though it is under 660.14.
			if(minorado){ // Se ha producido la aplicacion de la minoracion por el importe de pagos por el prestamo de la vivienda
				if(minopagoa.compareTo(BigDecimal.ZERO)==0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9042",
							"Debe consignar el importe de la minoraci\u00F3n por pagos de pr\u00E9stamos para vivienda" +
							" antes de la regularizaci\u00F3n.",
							ERR_MINOPAGOA, -1));
				}

				if(minopagoa.compareTo(BD66014)>0 || minopagoa.compareTo(retriba.multiply(CERODOS).setScale(2, BigDecimal.ROUND_DOWN))>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9044",
							"El importe de la minoraci\u00F3n por pagos de pr\u00E9stamos para vivienda" +
							" determinado antes de la regularizaci\u00F3n no puede superar el 2 por 100 de las retribuciones" +
							" totales anuales determinadas antes de la regularizaci\u00F3n ni tampoco ser mayor de 660,14 euros.",
							ERR_MINORADO, -1));
				}
			}

			// If the perceptor now reports loan payments but no reduction was applied before, only
			// cause 9 or cause 11 can explain the change.
			if(!(causa[9]) && !(causa[11]) && presviv && minorado == false){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9045",
						"Si el perceptor ha comunicado que realiza pagos para el pr\u00E9stamo de su vivienda y antes de" +
						" la regularizaci\u00F3n no se aplic\u00F3 minoraci\u00F3n por dicho concepto por pagos," +
						" la causa de regularizaci\u00F3n debe ser \"El perceptor ha comunicado que realiza pagos por pr\u00E9stamos" +
						" destinados a la adquisici\u00F3n o rehabilitaci\u00F3n de su vivienda habitual\".",
						ERR_MINORADO, -1));
			}

			// Cause 11 must be alone, and every amount and flag from before the regularisation
			// must be empty or zero. All of these errors point at causa index 11.
			if(causa[11]){
				for(int i = 1; i <= 11; i++){
					if(causa[i] && i != 11){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
								"R9046",
								REGULARIZACION_INCOMPATIBLES_ENTRE_SI,
								ERR_CAUSA, 11));
						break;
					}
				}

				if(importea.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9051",
							"Retenciones totales anuales determinadas antes de la regularizaci\u00F3n incompatible con Otras causas de regularizaci\u00F3n.",
							ERR_CAUSA, 11));
				}

				if(basea.compareTo(BigDecimal.ZERO) > 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9053",
							"Base para calcular el tipo de retenci\u00F3n determinada antes de la regularizaci\u00F3n incompatible con" +
							" Otras causas de regularizaci\u00F3n.",
							ERR_CAUSA, 11));
				}

				if(minperfaa.compareTo(BigDecimal.ZERO) > 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9054",
							"M\u00EDnimo personal y familiar determinado antes de la regularizaci\u00F3n incompatible con Otras causas de regularizaci\u00F3n.",
							ERR_CAUSA, 11));
				}

				if(tipoa.compareTo(BigDecimal.ZERO)> 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9055",
							"Tipo de retenci\u00F3n aplicado con anterioridad a la regularizaci\u00F3n incompatible con" +
							" Otras causas de regularizaci\u00F3n.",
							ERR_CAUSA, 11));
				}

				if(retriba.compareTo(BigDecimal.ZERO)> 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9047",
							"Retribuciones anuales consideradas con anterioridad a la " +
							"regularizaci\u00F3n incompatible con Otras causas de regularizaci\u00F3n.",
							ERR_CAUSA, 11));
				}

				if(rencemea) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9048",
							"Los rendimientos anteriores a la regularizaci\u00F3n fueron obtenidos en Ceuta o Melilla incompatible con Otras causas de regularizaci\u00F3n.",
							ERR_CAUSA, 11));
				}

				if(minorado) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9049",
							"En alg\u00FAn momento antes de la regularizaci\u00F3n se aplic\u00F3 minoraci\u00F3n por pagos de pr\u00E9stamos para vivienda es incompatible con otras causas de regularizaci\u00F3n.",
							ERR_CAUSA, 11));
				}

				// The test is != 0, so a negative minopagoa is rejected here as well.
				if(minopagoa.compareTo(BigDecimal.ZERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9050",
							"Importe de la minoraci\u00F3n por pagos de pr\u00E9stamos para vivienda determinado antes de la regularizaci\u00F3n es incompatible con " +
							"otras causas de regularizaci\u00F3n.",
							ERR_CAUSA, 11));
				}

			} else if (causa[11] == false){
				// For the remaining causes, the pay already received cannot exceed the annual pay
				// considered before, and retriba must be given. minperfaa is also required unless
				// payment cause 9 or 10 is selected.
				if(retriba.compareTo(percibido) < 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9056",
							"Las Retribuciones ya satisfechas con anterioridad a la regularizaci\u00F3n no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.",
							ERR_RETRIBA, -1));
				}

				if(retriba.compareTo(BigDecimal.ZERO) == 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9057",
							"Las retribuciones anuales consideradas con anterioridad a la regularizaci\u00F3n son obligatorias.",
							ERR_RETRIBA, -1));
				}

				if (causa[9] == false && causa[10] == false) {
					if(minperfaa.compareTo(BigDecimal.ZERO) == 0) {
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9058",
							"M\u00EDnimo personal y familiar determinado antes de la regularizaci\u00F3n es obligatorio.",
							ERR_MINPERFAA, -1));
					}
				}
			}

			// percibido is required under any cause. The code and message depend on whether the
			// data came from a file.
			if (percibido.compareTo(BigDecimal.ZERO) == 0) {
				if (desdeFichero)
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9060",
							"Falta contenido en Retribuciones ya satisfechas.",
							ERR_PERCIBIDO, -1));
				else
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9059",
							"Las retribuciones ya satisfechas con anterioridad a la regularizaci\u00F3n son obligatorias.",
							ERR_PERCIBIDO, -1));
			}

			// retrib must be strictly greater than percibido. regularizacion later divides by
			// retrib minus percibido, so equality would leave a zero divisor.
			if(retrib.compareTo(percibido) <= 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9061",
						"Las Retribuciones totales consignadas en Datos econ\u00F3micos (importes anuales)" +
						" no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad" +
						" a la regularizaci\u00F3n.",
						ERR_RETRIB, -1));
			}

			// Scans from index 1 for the first selected cause. Reaching causa.length means none is
			// selected.
			int i = 1;
			for (; i < causa.length && causa[i] == false; i++) {
			}
			if (i == causa.length) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9062", "No ha seleccionado ninguna causa de regularizaci\u00F3n.", "causa", -1));
			}

			// Causes 3 and 4 each require their own amount, conyuge or anualidades, to be
			// non-zero.
			if(causa[3]){
				if(perceptorBean.getValorAsBigDecimal("conyuge").compareTo(BigDecimal.ZERO) == 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9063",
							"No ha consignado el importe de la Pensi\u00F3n compensatoria a favor del c\u00F3nyuge.",
							"conyuge", -1));
				}
			}

			if(causa[4]){
				if(perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) == 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
							"R9064",
							"No ha consignado el importe de las Anualidades por alimentos a favor de hijos.",
							"anualidades", -1));
				}
			}

			// Cause 5 is accepted only together with situfam 3.
			if(causa[5] && situFam != 3) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9065",
						"Si selecciona como causa de regularizaci\u00F3n el cambio de la situaci\u00F3n familiar '2'" +
						" a la situaci\u00F3n familiar '3', s\u00F3lo puede seleccionar situaci\u00F3n familiar '3'.",
						ERR_SITUFAM, -1));
			}

			// Causes 6, 7 and 8 are pairwise exclusive; any two selected together give one R9066.
			if((causa[6] && causa[7]) || (causa[6] &&  causa[8]) || (causa[7] && causa[8])) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9066",
						"Ha seleccionado dos causas de regularizaci\u00F3n incompatibles entre s\u00ED.",
						ERR_CAUSA, -1));
			}

			// These rules tie causes 6, 7 and 8 to the residence flag resiceme, the current-income
			// flag renceme and the earlier-income flag rencemea. Cause 6 needs resiceme false and
			// rencemea true. Cause 7 needs resiceme. Cause 8 needs resiceme and rencemea but not
			// renceme.
			if(resiceme && causa[6]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9068",
						"Si el contribuyente es residente en Ceuta o Melilla, la causa de" +
						" regularizaci\u00F3n no puede ser la p\u00E9rdida de la condici\u00F3n de residente en Ceuta o Melilla.",
						ERR_CAUSA, 6));
			}

			if(resiceme == false && causa[7]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9069",
						"Si el contribuyente no es residente en Ceuta o Melilla, la causa de" +
						" regularizaci\u00F3n no puede ser la adquisici\u00F3n de la condici\u00F3n de residente en Ceuta o Melilla.",
						ERR_CAUSA, 7));
			}

			if(resiceme == false && causa[8]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9070",
						"Si el contribuyente no es residente en Ceuta o Melilla, la causa de" +
						" regularizaci\u00F3n no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla por residentes en Ceuta o Melilla.",
						"resiceme", -1));
			}

			if(renceme == true && causa[8]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9071",
						"Si el contribuyente obtiene rendimientos en Ceuta o Melilla, la" +
						" causa de Regularizaci\u00F3n no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.",
						ERR_CAUSA, 8));
			}

			if(rencemea == false && causa[6]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9072",
						"Si el contribuyente no obten\u00EDa rendimientos en Ceuta o Melilla con anterioridad" +
						" a la regularizaci\u00F3n, no podr\u00E1 seleccionar como causa de regularizaci\u00F3n la p\u00E9rdida" +
						" de la condici\u00F3n de residente en Ceuta o Melilla.",
						ERR_CAUSA, 6));
			}

			if(rencemea == false && causa[8]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9073",
						"Si el contribuyente no obten\u00EDa rendimientos en Ceuta o Melilla con anterioridad" +
						" a la regularizaci\u00F3n, la causa de \u00E9sta no puede ser comenzar a realizar" +
						" trabajos fuera de Ceuta o Melilla.",
						ERR_CAUSA, 8));
			}

			// Causes 9 and 10 need unchanged annual pay. Any difference between retrib and retriba
			// gives R9079 or R9080, both pointing at causa index 9.
			if(retrib.compareTo(retriba) > 0 && (causa[9] || causa[10])) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9079",
						"La causa de regularizaci\u00F3n consignada es incompatible con el aumento del importe " +
						"de las retribuciones totales anuales. En consecuencia, deber\u00E1n efectuarse dos regularizaciones" +
						" sucesivas: la primera, por la causa consignada, sin considerar el aumento de retribuciones, " +
						"y la segunda, por la causa de regularizaci\u00F3n correspondiente a dicho aumento.",
						ERR_CAUSA, 9));
			}

			if(retrib.compareTo(retriba) < 0 && (causa[9] || causa[10])) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9080", "La causa de regularizaci\u00F3n consignada es incompatible con la disminuci\u00F3n del importe" +
						" de las retribuciones totales anuales. En consecuencia, deber\u00E1n efectuarse dos regularizaciones sucesivas:" +
						" la primera, por la causa de regularizaci\u00F3n correspondiente a la disminuci\u00F3n de retribuciones," +
						" y la segunda, por la causa de regularizaci\u00F3n consignada.",
						ERR_CAUSA, 9));
			}

			if(causa[10] && presviv) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9081", "La causa de regularizaci\u00F3n consignada es incompatible con la activaci\u00F3n de la casilla" +
						" de la pantalla de Datos Econ\u00F3micos relativa a los pagos por pr\u00E9stamos destinados a la vivienda " +
						"habitual del perceptor. En consecuencia, deber\u00E1 desactivarse dicha casilla.",
						ERR_PRESVIV, -1));
			}

			// Cause 10 needs evidence of an earlier reduction: either minorado or a non-zero
			// minopagoa avoids R9082.
			if(causa[10] && (minopagoa.compareTo(BigDecimal.ZERO) == 0) && !minorado) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9082", "Si la causa de regularizaci\u00F3n es la 10 debe indicar, que en alg\u00FAn momento se aplic\u00F3 la minoraci\u00F3n por pagos y consignar el importe de la misma anteriormente determinado.",
						ERR_MINOPAGOA, -1));
			}

			// Outside cause 10 and without presviv, the earlier reduction is capped at 2% of
			// percibido. Example: percibido 10000 allows at most 200.
			if(causa[10] == false && presviv == false && minopagoa.compareTo(CERODOS.multiply(percibido)) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9086",
						"El importe de la minoraci\u00F3n por pagos de pr\u00E9stamos para vivienda" +
						" determinado antes de la regularizaci\u00F3n no puede superar el 2 por 100 de" +
						" las retribuciones ya satisfechas con anterioridad a la regularizaci\u00F3n.",
						ERR_MINOPAGOA, -1));
			}
		} else if (regularizacion == false){
			// Without regularisation, every amount and flag from before the regularisation must be
			// zero or false.
			if(percibido.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9087", "Retribuciones ya satisfechas con anterioridad a la regularizaci\u00F3n incompatible con Regularizaci\u00F3n no cumplimentada.",
						ERR_PERCIBIDO, -1));
			}

			if(perceptorBean.getValorAsBigDecimal("retenido").compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9088", "Retenciones e ingresos a cuenta ya practicados incompatible con Regularizaci\u00F3n no cumplimentada.",
						"retenido", -1));
			}

			if(retriba.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9089", "Retribuciones anuales consideradas con anterioridad a la regularizaci\u00F3n incompatible con Regularizaci\u00F3n no cumplimentada.",
						ERR_RETRIBA, -1));
			}

			if(importea.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9090", "Retenciones totales anuales determinadas antes de la regularizaci\u00F3n incompatible con Regularizaci\u00F3n no cumplimentada.",
						"importea", -1));
			}

			if(rencemea) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9077", "Los rendimientos anteriores a la regularizaci\u00F3n fueron obtenidos en Ceuta o Melilla incompatible con Regularizaci\u00F3n no cumplimentada.",
						ERR_CAUSA, -1));
			}

			if(basea.compareTo(BigDecimal.ZERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9091", "Base para calcular el tipo de retenci\u00F3n determinada antes de la regularizaci\u00F3n " +
						"incompatible con Regularizaci\u00F3n no cumplimentada.",
						ERR_BASEA, -1));
			}

			if(minperfaa.compareTo(BigDecimal.ZERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9092", "M\u00EDnimo personal y familiar determinado antes de la regularizaci\u00F3n incompatible" +
						" con Regularizaci\u00F3n no cumplimentada.", ERR_MINPERFAA, -1));
			}

			if(tipoa.compareTo(BigDecimal.ZERO)> 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9093", "Tipo de retenci\u00F3n aplicado con anterioridad a la regularizaci\u00F3n incompatible" +
						" con Regularizaci\u00F3n no cumplimentada.", ERR_TIPOA, -1));
			}

			if(minorado) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9075", "Minoraci\u00F3n por pagos de pr\u00E9stamos para vivienda antes de la regularizaci\u00F3n incompatible" +
						" con Regularizaci\u00F3n no cumplimentada.", ERR_MINORADO, -1));
			}

			// As with cause 11, a negative minopagoa is also rejected; the error names the field
			// minopago.
			if(minopagoa.compareTo(BigDecimal.ZERO) != 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"R9076", "Importe de la minoraci\u00F3n por pagos de pr\u00E9stamos para vivienda antes de la regularizaci\u00F3n" +
						" incompatible con Regularizaci\u00F3n no cumplimentada.", "minopago", -1));
			}

			int i = 1;
			for (; i <= causa.length && causa[i] == true; i++) {
			}
			if (i == causa.length) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9078", "Si no hay Regularizaci\u00F3n no puede seleccionar ninguna causa de Regularizaci\u00F3n.", "causa", -1));
			}
		}

		// The list is only created here when it is null, never reset, so errors already in it when
		// the method starts also make the result false.
		return perceptorBean.getErr().isEmpty();
	}

	/**
	 * Each step reads values that earlier steps stored under string keys, so the order is fixed.
	 * Expenses and net income come before the reduced net income. The pension, children and
	 * unemployment reductions come before the base. The personal minimum comes before the cuota,
	 * ceumeli before the loan reduction and rate, and the rate before the annual amount. numdes
	 * and descendientesOrdenados are filled by validar in this class, so validar should run first.
	 */
	@Override
	public void calcular(PerceptorBean perceptorBean) {
		calculosGastosDeducibles(perceptorBean);
		rendimientoNetoTrabajo(perceptorBean);
		reduccionPorObtencionDeRendimientosDelTrabajo(perceptorBean);
		rendimientoNetoReducido(perceptorBean);
		reduccionPensionistaDeLaSSOClasesPasivas(perceptorBean);
		reduccionMasDe2Descendientes(perceptorBean);
		reduccionPorSerDesempleado(perceptorBean);
		minimoPersonalYFamiliar(perceptorBean);
		baseParaCalcularElTipoDeretencion(perceptorBean);
		cuotaDeRetencion(perceptorBean);
		tipoPrevioRetencion(perceptorBean);
		aplicacionReduccionPagoPrestamos(perceptorBean);
		tipoDeRetencionAplicable(perceptorBean);
		importeAnualRetencionesIngresosACuenta(perceptorBean);

		// Calculos de la regularizacion
		boolean regularizacion = (Boolean)perceptorBean.getValor("regularizacion");
		// The flag was set by setRegularizacion during validar. The regularisation overwrites the
		// minopago and importe computed above for the ordinary case and adds tiporeg.
		if(regularizacion){
			regularizacion(perceptorBean);
		}
	}

	/**
	 * Sets importereg from the cuota according to the income and residence case, then minopago,
	 * then derives tiporeg as (importereg - retenido - minopago) / (retrib - percibido) * 100.
	 * That rate is bounded by the maximum and the contract minimums. importe is the pay still to
	 * come times tiporeg percent, plus what was already withheld. For causes other than 5, 6, 8,
	 * 9, 10 and 11, a final step limits any increase against the position before regularisation.
	 */
	private void regularizacion(PerceptorBean perceptorBean) {

		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");

		////////////////////////////////////////////////////////////////////////////////////////////////
		// Calculo de IMPORTEREG
		// 1. ceuta y melilla con trabajo en ceuta y melilla
		// 2. ceuta y melilla con trabajo fuera de ceuta y melilla que obtenia rendimientos en ceuta y melilla
		// 3. residente fuera de ceuta y melilla que obtenia rendimientos en ceuta y melilla
		// 4. trabajo en ceuta y melilla sin residencia (implica residencia fuera de ceuta y melilla)
		// 5. general
		////////////////////////////////////////////////////////////////////////////////////////////////
		Boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
		Boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");
		Boolean renceme = (Boolean) perceptorBean.getValor("renceme");
		Boolean ceumeli = (Boolean) perceptorBean.getValor("ceumeli");
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal(ERR_RETRIB);
		BigDecimal retriba = perceptorBean.getValorAsBigDecimal(ERR_RETRIBA);
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");
		// cuota here is the full-year amount left by rendimientosSujetosARetencion, before the
		// loan reduction, which is held separately in diferenciapositiva.
		BigDecimal cuota = perceptorBean.getValorAsBigDecimal("cuota");

		// 1. ceuta y melilla con trabajo en ceuta y melilla
		if (ceumeli && !rencemea && causa[7]) {
			// Case 1: the part already paid is charged at the full cuota share and the rest at 40%
			// of it. Example: cuota 3000, retrib 30000 and percibido 10000 give 10000 * 0.1 +
			// 20000 * 0.04 = 1800.
			BigDecimal aux1 = percibido.multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));

			BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " / " + retrib + ") + (" + retrib + " - " + percibido + ") * (" + cuota + " * 0.40) / " + retrib + " = " + perceptorBean.getValor("importereg"));
		} else if (resiceme && !renceme && rencemea && causa[8]) {
			// 2. ceuta y melilla con trabajo fuera de ceuta y melilla que obtenia rendimientos en ceuta y melilla
			BigDecimal aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			// Cases 2 and 3 mirror case 1: 40% on the part already paid and the full share on the
			// rest, so the same figures give 10000 * 0.04 + 20000 * 0.1 = 2400. Case 4 applies 40%
			// to the whole cuota, and case 5 keeps the cuota unchanged.
			BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " * 0.40) / " + retrib + " + (" + retrib + " - " + percibido + ") * " +cuota+" / "+retrib+" = "+perceptorBean.getValor("importereg"));
		} else if (!resiceme && !renceme && rencemea && causa[6]) {
			// 3. residente fuera de ceuta y melilla que obtenia rendimientos en ceuta y melilla
			BigDecimal aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " * 0.40) / " + retrib + " + (" + retrib + " - " + percibido + ") * " +cuota+" / "+retrib+" = "+perceptorBean.getValor("importereg"));
		} else if (ceumeli && rencemea) {
			// 4. trabajo en ceuta y melilla sin residencia (implica residencia fuera de ceuta y melilla)
			perceptorBean.setValor("importereg", cuota.multiply(BD040));
			perceptorBean.escribirDesarrollo("IMPORTEREG = "+cuota+" * 0,40");
		} else {
			// 5. general
			perceptorBean.setValor("importereg", cuota);
			perceptorBean.escribirDesarrollo("IMPORTEREG = "+cuota);
		}

				////////////////////////////////////////////////////////////////////////////////////////////////
		// Calculo de MINOPAGO
		////////////////////////////////////////////////////////////////////////////////////////////////
		BigDecimal aux1 = null;
		BigDecimal aux2 = null;
		// The first branch below handles regularisations whose only causes are among 9, 10 and 11,
		// and scales the reduction by 2% of the pay still to come. The second branch handles any
		// other cause by 2% of the change in annual pay.
		Boolean presviv = (Boolean) perceptorBean.getValor("presviv");
		Boolean minorado = (Boolean) perceptorBean.getValor(ERR_MINORADO);
		BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal(ERR_MINOPAGOA);

		// Ninguna causa de regularizacion marcada aparte de las de pagos (9, 10 y 11)
		if ((!causa[1]) && (!causa[2]) && (!causa[3]) && (!causa[4]) && (!causa[5]) && (!causa[6]) && (!causa[7]) && (!causa[8])) {
			// Cause 9 example: retrib 24000, percibido 12000 and minopagoa 200 with minorado give
			// 200 + 2% of 12000 = 440. Without minorado the earlier amount is not added and the
			// result is 240.
			if(causa[9] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0){
				aux1 = retrib.subtract(percibido);
				if(minorado){
					perceptorBean.setValor("minopago", minopagoa.add(aux1.multiply(CERODOS)));
					perceptorBean.escribirDesarrollo("MINOPAGO = "+ minopagoa +" + 2% * ("+ retrib+" \u0096 "+ percibido+") = "+perceptorBean.getValor("minopago"));
				} else {
					perceptorBean.setValor("minopago", aux1.multiply(CERODOS));
					perceptorBean.escribirDesarrollo("MINOPAGO = 2% * ("+ retrib+" \u0096 "+ percibido+") = "+perceptorBean.getValor("minopago"));
				}
			} else if(causa[10] && minorado && !presviv){
				// Cause 10 removes 2% of the pay still to come from the earlier amount. The result
				// can fall below zero, which validarPostCalculos reports as R9085 when minopagoa
				// is non-zero.
				aux1 = retrib.subtract(percibido).multiply(CERODOS);
				perceptorBean.setValor("minopago", minopagoa.subtract(aux1));
				perceptorBean.escribirDesarrollo("MINOPAGO = "+ minopagoa +" - 2% * ("+ retrib+" \u0096 "+ percibido+") = "+perceptorBean.getValor("minopago"));
			} else if(causa[11] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0){
				// Cause 11 starts from zero instead of minopagoa, so only 2% of the pay still to
				// come counts.
				aux1 = retrib.subtract(percibido);
				perceptorBean.setValor("minopago", aux1.multiply(CERODOS));
				perceptorBean.escribirDesarrollo("MINOPAGO = 2% * ("+ retrib+" \u0096 "+ percibido+") = "+perceptorBean.getValor("minopago"));
			} else {
				// Any other combination, for example cause 9 with pay at or above 33007.20, gives
				// no reduction.
				perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
				perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");
			}
		} else {
			// Resto de causas de regularizacion
			if (minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
				// The reduction follows the change in annual pay. Example: retrib 25000 against
				// retriba 20000 with minopagoa 400 adds 2% of 5000, giving 500; a fall of 5000
				// would give 300.
				BigDecimal aux = retrib.subtract(retriba).abs();
				if (retrib.compareTo(retriba) > 0) {
					// Ha aumentado el importe de las retribuciones, en consecuencia aumentan los pagos
					perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * (" + retrib + " \u0096 " + retriba + ") = " + perceptorBean.getValor("minopago"));
				} else if (retrib.compareTo(retriba) < 0) {
					// Ha disminuido el importe de las retribuciones, en consecuencia disminuyen los pagos
					perceptorBean.setValor("minopago", minopagoa.subtract(aux.multiply(CERODOS)));
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * (" + retriba + " \u0096 " + retrib + ") = " + perceptorBean.getValor("minopago"));
				} else {
					// El importe de las retribuciones ha permanecido
					perceptorBean.setValor("minopago", minopagoa);
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
				}
			} else if (minorado && !presviv) {
				perceptorBean.setValor("minopago", minopagoa);
				perceptorBean.escribirDesarrollo("MINOPAGO = "+minopagoa);
			} else {
				perceptorBean.setValor("minopago", BigDecimal.ZERO);
				perceptorBean.escribirDesarrollo("MINOPAGO = 0  ");
			}
		}

		// With presviv the value is first capped at PerceptorBeanTipos.PORCENTAJE2, then truncated
		// to cents. It is then capped again at 2% of 33007.20, which HALF_UP rounds to 660.14, the
		// same ceiling validar enforces on minopagoa.
		if(presviv && perceptorBean.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.PORCENTAJE2)>0){
			perceptorBean.setValor("minopago",PerceptorBeanTipos.PORCENTAJE2);
			perceptorBean.escribirDesarrollo("MINOPAGO = 2,00%*33.007,20 = " + perceptorBean.getValor("minopago"));
		}

		perceptorBean.setValor("minopago",perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));

		BigDecimal aux = CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, BigDecimal.ROUND_HALF_UP);
		if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(aux) > 0) {
			perceptorBean.setValor("minopago", aux);
		}
		aux = null;

		////////////////////////////////////////////////////////////////////////////////////////////////
		// Calculo de TIPOREG
		////////////////////////////////////////////////////////////////////////////////////////////////
		BigDecimal dividendo = perceptorBean.getValorAsBigDecimal("importereg").subtract(perceptorBean.getValorAsBigDecimal("retenido")).subtract(perceptorBean.getValorAsBigDecimal("minopago"));
		// The divisor is positive whenever validar's R9061 passed, since that rule requires retrib
		// to exceed percibido. Example: importereg 3000, retenido 1000, minopago 0, retrib 24000
		// and percibido 12000 give 2000 / 12000 = 0.1666666667.
		BigDecimal divisor = retrib.subtract(percibido);
		BigDecimal resul = dividendo.divide(divisor,10,BigDecimal.ROUND_HALF_UP);
		// movePointRight(2) turns the fraction into a percentage without rounding, so the example
		// stores 16.66666667 here.
		perceptorBean.setValor("tiporeg",resul.movePointRight(2));
		perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importereg") + " - " + perceptorBean.getValorAsBigDecimal("retenido") + " - " +perceptorBean.getValorAsBigDecimal("minopago")+") / ("+ retrib+" - "+ percibido+")] * 100 = "+perceptorBean.getValor("tiporeg"));

		dividendo = null;
		divisor = null;
		resul = null;

		// A negative rate, meaning more was withheld than is now due, is floored at zero, so
		// importe then equals retenido.
		if(perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO)<0){
			perceptorBean.setValor("tiporeg",BigDecimal.ZERO.setScale(2,BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("TIPOREG = 0,00");
		}

		// Truncation rather than rounding turns 16.66666667 into 16.66, the same truncation
		// tipoDeRetencionAplicable uses for tipo.
		perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValor("tiporeg"));
		
		// Each branch below changes tiporeg at most once. With ceumeli, the
		// TIPO_MAXIMO_CEUTA_N2019 cap is tried first when rencemea holds. Only if it does not fire
		// are the general cap and then the contract minimums for situper 1 tried.
		int situper = (Integer)perceptorBean.getValor("situper");
		int contrato = (Integer)perceptorBean.getValor("contrato");
		if (ceumeli) {
			if (rencemea && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2019)>0){
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2019);
				perceptorBean.escribirDesarrollo("TIPOREG = 18,00");
			} else if(perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2019) > 0){
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2019);
				perceptorBean.escribirDesarrollo("TIPOREG = 45,00 ");
			} else if(situper == 1 && contrato == 3){
				// max() only raises the rate to the contract minimum; a rate already above it is
				// kept.
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				perceptorBean.escribirDesarrollo("TIPOREG = 6,00");
			} else if (situper == 1 && contrato == 2){
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
				perceptorBean.escribirDesarrollo("TIPOREG = 0,80");
			}
		} else if(perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2019) > 0){
			perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2019);
			perceptorBean.escribirDesarrollo("TIPOREG = 45,00");
		} else {
			if((situper == 1) && (contrato == 3)){
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
				perceptorBean.escribirDesarrollo("TIPOREG = 15,00");
			} else if (situper == 1 && contrato == 2){
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
				perceptorBean.escribirDesarrollo("TIPOREG = 2,00");
			}	
		}

		// Example continuing the figures above: 12000 * 16.66 / 100 + 1000 = 2999.20, rounded half
		// up to cents.
		perceptorBean.setValor("importe", (retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")).setScale(2,BigDecimal.ROUND_HALF_UP));
		perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR ({[("+ retrib+" \u0096 "+ percibido+") * "+perceptorBean.getValorAsBigDecimal("tiporeg")+"] / 100 + "+perceptorBean.getValorAsBigDecimal("retenido")+") = "+perceptorBean.getValor("importe"));
		
		// diferencia is the old base minus the old minimum, floored at zero by the ternary. If it
		// is not below the new base minus minimum, tiporeg may not exceed tipoa. Otherwise any
		// rise of importe above importea is limited to the rise in base minus minimum. revisar
		// marks that tiporeg changed, so the minimums and importe are redone below.
		if (!causa[5] && !causa[6] && !causa[8] && !causa[9] && !causa[10] && !causa[11]){
			boolean revisar = false;
			BigDecimal diferencia = (perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa"))).compareTo(BigDecimal.ZERO) > 0 ? perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa")) : BigDecimal.ZERO;
			perceptorBean.escribirDesarrollo("DIFERENCIA = "+perceptorBean.getValorAsBigDecimal("basea") + " \u0096 "+perceptorBean.getValorAsBigDecimal("minperfaa") + " = "+diferencia);
			BigDecimal increimporte = BigDecimal.ZERO;
			BigDecimal increbasemin = BigDecimal.ZERO;

			// Example: basea 20000 and minperfaa 5550 give diferencia 14450, and a new base 21000
			// with minperfa 5550 gives 15450. The else branch then runs with increbasemin 1000,
			// and a rise of importe from 3000 to 4500 is cut to 4000.
			if(diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa")))>=0){
				if(perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(perceptorBean.getValorAsBigDecimal("tipoa")) > 0){
					perceptorBean.setValor("tiporeg",perceptorBean.getValorAsBigDecimal("tipoa"));
					perceptorBean.escribirDesarrollo("TIPOREG = "+perceptorBean.getValorAsBigDecimal("tipoa"));
					revisar = true;
				}
			} else {
				// Only a rise of importe above importea is limited. An equal or lower importe is
				// left alone and revisar stays false.
				if(perceptorBean.getValorAsBigDecimal("importea").compareTo(perceptorBean.getValorAsBigDecimal("importe"))<0){
					increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
					perceptorBean.escribirDesarrollo("INCREIMPORTE = "+perceptorBean.getValorAsBigDecimal("importe")+" - "+perceptorBean.getValorAsBigDecimal("importea"));
					increbasemin = perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa")).subtract(diferencia);
					perceptorBean.escribirDesarrollo("INCREBASEMIN = "+perceptorBean.getValorAsBigDecimal("base") + " - "+perceptorBean.getValorAsBigDecimal("minperfa") + " - "+diferencia + " = "+increbasemin);

					if(increimporte.compareTo(increbasemin) > 0){
						revisar = true;
						perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("importea").add(increbasemin));
						perceptorBean.escribirDesarrollo("IMPORTE"+" = "+perceptorBean.getValorAsBigDecimal("importea")+" + "+increbasemin+" = "+perceptorBean.getValor("importe"));
						// The rate is derived again from the capped importe and then truncated.
						// importe is rebuilt from the truncated rate so the two agree, and
						// increimporte is measured again from the rebuilt importe.
						perceptorBean.setValor("tiporeg",(perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("retenido"))).divide(retrib.subtract(percibido),10,BigDecimal.ROUND_HALF_UP).movePointRight(2));
						perceptorBean.escribirDesarrollo("TIPOREG = [( "+perceptorBean.getValorAsBigDecimal("importe")+" - "+perceptorBean.getValorAsBigDecimal("retenido") + ") / ("+retrib+" - "+percibido + ")] * 100  = "+perceptorBean.getValor("tiporeg"));

						// A negative derived rate becomes zero without rebuilding importe here;
						// the revisar block below rebuilds it.
						if(perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO)<0){
							perceptorBean.setValor("tiporeg",BigDecimal.ZERO);
							perceptorBean.escribirDesarrollo("TIPOREG = 0");
						} else {
							perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
							perceptorBean.escribirDesarrollo("TIPOREG = "+perceptorBean.getValor("tiporeg"));
							
							perceptorBean.setValor("importe", ((retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg"))).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")));
							perceptorBean.escribirDesarrollo("IMPORTE = [( "+retrib+" - "+percibido+") * "+perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100  + "+perceptorBean.getValorAsBigDecimal("retenido")+" = "+perceptorBean.getValor("importe") + " = "+perceptorBean.getValor("importe"));
							increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
							perceptorBean.escribirDesarrollo("INCREIMPORTE = "+perceptorBean.getValorAsBigDecimal("importe")+" - "+perceptorBean.getValorAsBigDecimal("importea")+" = "+increimporte);
						}

						// When the rebuilt increase still exceeds increbasemin and the rate is
						// positive, the rate is taken directly from importea + increbasemin -
						// retenido over the pay still to come, and truncated again.
						if((increimporte.compareTo(increbasemin) > 0) && (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO)>0)){
							perceptorBean.setValor("tiporeg", (perceptorBean.getValorAsBigDecimal("importea").add(increbasemin).subtract(perceptorBean.getValorAsBigDecimal("retenido"))).divide(retrib.subtract(percibido),10,BigDecimal.ROUND_HALF_UP).movePointRight(2));
							perceptorBean.escribirDesarrollo("TIPOREG = [( "+perceptorBean.getValorAsBigDecimal("importea")+" + " +increbasemin+" - "+perceptorBean.getValorAsBigDecimal("retenido")+") / ("+ perceptorBean.getValorAsBigDecimal("retrib") +" - "+percibido+")] * 100 = "+perceptorBean.getValor("tiporeg"));
							perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2,BigDecimal.ROUND_DOWN));
							perceptorBean.escribirDesarrollo("TIPOREG = TRUNCAR (TIPOREG) = "+perceptorBean.getValor("tiporeg"));
						}
					}
				}
			}
			increimporte = null;
			increbasemin = null;
			diferencia = null;
			// Only changed rates are checked again against the contract minimums, and only they
			// get importe recomputed. An unchanged rate keeps the importe from above.
			if(revisar){
				if (ceumeli){ 
					// The tipoa limit or the derived rate may have fallen below the contract
					// minimum, so here the minimum replaces the rate only when the rate is lower.
					if (situper == 1 && contrato == 3 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA) < 0){
						perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA);
						perceptorBean.escribirDesarrollo("TIPOREG = 6,00");	
					} else if (situper == 1 && contrato == 2 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA) < 0){
						perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA);
						perceptorBean.escribirDesarrollo("TIPOREG = 0,80");
					}
				} else {
					if (situper == 1 && contrato == 3 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES) < 0){
						perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES);
						perceptorBean.escribirDesarrollo("TIPOREG = 15");	
					} else if (situper == 1 && contrato == 2 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS) < 0){
						perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS);
						perceptorBean.escribirDesarrollo("TIPOREG = 2");
					}
				}
				perceptorBean.setValor("importe", (retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")));
				perceptorBean.escribirDesarrollo("IMPORTE = {[ ( "+perceptorBean.getValorAsBigDecimal("retrib")+" - "+perceptorBean.getValorAsBigDecimal("percibido") + ") * "+perceptorBean.getValorAsBigDecimal("tiporeg")+ "] / 100 } + "+perceptorBean.getValorAsBigDecimal("retenido")+" = "+perceptorBean.getValor("importe"));
			}
			// Rounding to cents is applied on every path through this block, including when
			// revisar stayed false.
			perceptorBean.setValor("importe",perceptorBean.getValorAsBigDecimal("importe").setScale(2,BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * The annual amount is retrib times tipo percent, rounded half up to cents. Example: retrib
	 * 25000 and tipo 12.49 give 3122.50.
	 */
	private void importeAnualRetencionesIngresosACuenta(PerceptorBean perceptorBean) {
		perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("retrib").multiply(perceptorBean.getValorAsBigDecimal("tipo")).movePointLeft(2).setScale(2,BigDecimal.ROUND_HALF_UP));
		perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR1(( "+perceptorBean.getValorAsBigDecimal("retrib") + " * "+ perceptorBean.getValorAsBigDecimal("tipo")+") / 100 = "+perceptorBean.getValor("importe"));
	}

	/**
	 * tipo is the percentage of retrib that diferenciapositiva represents, truncated to two
	 * decimals; validar's R9025 requires a non-zero retrib. Example: 3123 over 25000 is 12.492,
	 * stored as 12.49. The contract minimums then raise it through max() but never lower it.
	 */
	private void tipoDeRetencionAplicable(PerceptorBean perceptorBean) {
		perceptorBean.setValor("tipo", (perceptorBean.getValorAsBigDecimal("diferenciapositiva").divide(perceptorBean.getValorAsBigDecimal("retrib"),10,BigDecimal.ROUND_HALF_UP)).movePointRight(2).setScale(2,BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo("TIPO = TRUNCAR(( "+ perceptorBean.getValorAsBigDecimal("diferenciapositiva")+ " / "+ perceptorBean.getValorAsBigDecimal("retrib")+") * 100) = "+perceptorBean.getValor("tipo"));
		int situper = (Integer)perceptorBean.getValor("situper");
		int contrato = (Integer)perceptorBean.getValor("contrato");
		// ceumeli was stored by tipoPrevioRetencion earlier in calcular. It selects the
		// TIPO_MINIMO_*_CEUTA minimums instead of the general ones.
		if((Boolean) perceptorBean.getValor("ceumeli")){
			if (situper == 1 && contrato == 3){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				perceptorBean.escribirDesarrollo("TIPO = 6,00");
			} else if (situper == 1 && contrato == 2){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
				perceptorBean.escribirDesarrollo("TIPO = 0,80");				
			} 
		} else {
			if (situper ==1 && contrato == 3){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
				perceptorBean.escribirDesarrollo("TIPO = 15,00");
			} else if (situper ==1 && contrato == 2){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
				perceptorBean.escribirDesarrollo("TIPO = 2,00");
			}
		}
	}

	/**
	 * minopago is 2% of retrib only when retrib is below 33007.20 and presviv is set, then
	 * truncated to cents. Example: 20000 gives 400.00. It is subtracted from the cuota, or from
	 * 40% of the cuota when ceumeli holds, and the remainder becomes diferenciapositiva.
	 */
	private void aplicacionReduccionPagoPrestamos(PerceptorBean perceptorBean) {
		if((perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_33007_CON_20) < 0) && ((Boolean)perceptorBean.getValor("presviv"))){
			perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("retrib").multiply(CERODOS));
			perceptorBean.escribirDesarrollo("MINOPAGO = 2,00% * "+perceptorBean.getValorAsBigDecimal("retrib")+ " = "+ perceptorBean.getValor("minopago"));
		} else {
			perceptorBean.setValor("minopago",BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");
		}
		perceptorBean.setValor("minopago",perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo("MINOPAGO = TRUNCAR (MINOPAGO) = "+perceptorBean.getValor("minopago"));

		// Example: cuota 3000 and minopago 400 give 800 for a ceumeli perceptor and 2600
		// otherwise.
		if((Boolean)perceptorBean.getValor("ceumeli")){
			perceptorBean.setValor("diferenciapositiva", perceptorBean.getValorAsBigDecimal("cuota").multiply(BD040).subtract(perceptorBean.getValorAsBigDecimal("minopago")));
			perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = ("+ perceptorBean.getValorAsBigDecimal("cuota")+" * 0.40) - "+perceptorBean.getValorAsBigDecimal("minopago")+" = "+perceptorBean.getValor("diferenciapositiva"));
		} else {
			perceptorBean.setValor("diferenciapositiva", perceptorBean.getValorAsBigDecimal("cuota").subtract(perceptorBean.getValorAsBigDecimal("minopago")));
			perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = "+perceptorBean.getValorAsBigDecimal("cuota")+" - "+ perceptorBean.getValorAsBigDecimal("minopago")+ " = " + perceptorBean.getValor("diferenciapositiva"));
		}
		// A reduction larger than the available cuota leaves zero, so tipo cannot turn negative.
		if(perceptorBean.getValorAsBigDecimal("diferenciapositiva").compareTo(BigDecimal.ZERO) < 0){
			perceptorBean.setValor("diferenciapositiva",BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("DIFERENCIAPOSITIVA = 0,00 ");
		}

	}


	/**
	 * ceumeli is true only when both resiceme and renceme hold. aplicacionReduccionPagoPrestamos,
	 * tipoDeRetencionAplicable and regularizacion read it from the bean, so this must run before
	 * them.
	 */
	private void tipoPrevioRetencion(PerceptorBean perceptorBean) {
		perceptorBean.setValor("ceumeli",Boolean.valueOf(((Boolean)perceptorBean.getValor("resiceme")).booleanValue() && ((Boolean)perceptorBean.getValor("renceme")).booleanValue()));
		if((Boolean)perceptorBean.getValor("ceumeli")){
			// Dividing by 2 without a scale is exact, because half of any decimal value
			// terminates.
			perceptorBean.setValor("cuotacm",perceptorBean.getValorAsBigDecimal("cuota").divide(BD2));
		} else {
			perceptorBean.setValor("cuotacm",BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * Exemption is decided first. An exempt perceptor gets cuota 0 and the scale is never applied.
	 */
	private void cuotaDeRetencion(PerceptorBean perceptorBean) {
		rendimientosExentosDeRetencion(perceptorBean);
		if((Boolean)perceptorBean.getValor("exentos")){
			perceptorBean.setValor("cuota", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("tipo", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("CUOTA = 0,00 ");
			perceptorBean.escribirDesarrollo("TIPO = 0,00");

		} else {
			rendimientosSujetosARetencion(perceptorBean);
		}
	}

	/**
	 * The cuota is the scale applied to the base minus the scale applied to the personal and
	 * family minimum. Example without anualidades: base 20000 and minperfa 5550 give 4177.50 -
	 * 1054.50 = 3123.00.
	 */
	private void rendimientosSujetosARetencion(PerceptorBean perceptorBean) {
		BigDecimal base1 = BigDecimal.ZERO;
		BigDecimal base2 = BigDecimal.ZERO;
		BigDecimal cuota1_1 = BigDecimal.ZERO;
		BigDecimal cuota1_2 = BigDecimal.ZERO;
		BigDecimal limite = BigDecimal.ZERO;


		// When anualidades is positive and below the base, the base is split and each part runs
		// through the scale from its lowest bracket. Example: base 20000 with anualidades 5000
		// gives 2977.50 + 950.00 = 3927.50 instead of 4177.50.
		if(perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO)>0 && perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades")).compareTo(BigDecimal.ZERO)>0 ){
			base1 = perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"));
			base2 = perceptorBean.getValorAsBigDecimal("anualidades");			

			cuota1_1 = escala(base1,perceptorBean);
			cuota1_2 = escala(base2,perceptorBean);

			perceptorBean.setValor("cuota1",cuota1_1.add(cuota1_2));
			perceptorBean.escribirDesarrollo("CUOTA1 = "+cuota1_1 + " + "+cuota1_2+ " = "+perceptorBean.getValor("cuota1"));
		} else {
			perceptorBean.setValor("cuota1",escala(perceptorBean.getValorAsBigDecimal("base"),perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA1 = ESCALA ("+perceptorBean.getValorAsBigDecimal("base")+") = "+perceptorBean.getValor("cuota1"));
		}
		if(perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO)>0 && perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades")).compareTo(BigDecimal.ZERO)>0 ){

			// The 1980 is added to the minimum only in the split case, under the same condition as
			// the cuota1 branch, so both sides follow one rule.
			perceptorBean.setValor("cuota2",escala(perceptorBean.getValorAsBigDecimal("minperfa").add(BD1980),perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA 2 = ESCALA ("+ perceptorBean.getValorAsBigDecimal("minperfa")+" + 1980) = "+perceptorBean.getValor("cuota2"));
		} else {
			perceptorBean.setValor("cuota2",escala(perceptorBean.getValorAsBigDecimal("minperfa"),perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA2 = ESCALA ("+ perceptorBean.getValorAsBigDecimal("minperfa")+") = "+perceptorBean.getValor("cuota2"));
		}
		// A minimum whose scale amount reaches cuota1 leaves a cuota of zero rather than a
		// negative one.
		if(perceptorBean.getValorAsBigDecimal("cuota1").compareTo(perceptorBean.getValorAsBigDecimal("cuota2")) > 0 ){
			perceptorBean.setValor("cuota",perceptorBean.getValorAsBigDecimal("cuota1").subtract(perceptorBean.getValorAsBigDecimal("cuota2")));
			perceptorBean.escribirDesarrollo("CUOTA = "+ perceptorBean.getValorAsBigDecimal("cuota1")+" - "+ perceptorBean.getValorAsBigDecimal("cuota2")+" = "+perceptorBean.getValor("cuota"));	
		} else {
			perceptorBean.setValor("cuota", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("CUOTA = 0,00");
		}
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		// For pay up to 22000, the cuota is capped at 43% of pay minus the threshold for the
		// family situation plus pension and desem. Example: situfam 3, no descendants and retrib
		// 20000 give (20000 - 14000) * 0.43 = 2580. limite stays zero where no row matches, such
		// as situfam 1 without descendants, and a zero or negative limite is never applied.
		if(retrib.compareTo(LIMITE_22000)<=0){
			Integer situfam = (Integer)perceptorBean.getValor(ERR_SITUFAM);
			Integer numdes = (Integer)perceptorBean.getValor("numdes");
			BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
			BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");

			if(situfam == 1){
				if(numdes == 1){
					limite = (retrib.subtract(BD15947.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (15.947,00 + "+perceptorBean.getValorAsBigDecimal("pension")+" + "+perceptorBean.getValorAsBigDecimal("desem")+ ")] * 0,43 = " + limite);
				} else if (numdes > 1){
					limite = (retrib.subtract(BD17100.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (17.100,00 + "+perceptorBean.getValorAsBigDecimal("pension")+" + "+perceptorBean.getValorAsBigDecimal("desem")+ ")] * 0,43 = " + limite);
				}
			} else if (situfam == 2){
				if(numdes == 0){
					limite = (retrib.subtract(BD15456.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (15.456,00 + "+perceptorBean.getValorAsBigDecimal("pension")+" + "+perceptorBean.getValorAsBigDecimal("desem")+ ")] * 0,43 = " + limite);
				} else if (numdes == 1) {
					limite = (retrib.subtract(BD16481.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (16.481,00 + "+perceptorBean.getValorAsBigDecimal("pension")+" + "+perceptorBean.getValorAsBigDecimal("desem")+ ")] * 0,43 = " + limite);
				} else if (numdes > 1){
					limite = (retrib.subtract(BD17634.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (17.634,00 + "+perceptorBean.getValorAsBigDecimal("pension")+" + "+perceptorBean.getValorAsBigDecimal("desem")+ ")] * 0,43 = " + limite);
				}
			} else if (situfam == 3){
				if(numdes == 0){
					limite = (retrib.subtract(BD14000.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (14.000,00 + "+perceptorBean.getValorAsBigDecimal("pension")+" + "+perceptorBean.getValorAsBigDecimal("desem")+ ")] * 0,43 = " + limite);
				} else if (numdes == 1){
					limite = (retrib.subtract(BD14516.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (14.516,00 + "+perceptorBean.getValorAsBigDecimal("pension")+" + "+perceptorBean.getValorAsBigDecimal("desem")+ ")] * 0,43 = " + limite);
				} else if (numdes > 1){
					limite = (retrib.subtract(BD15093.add(pension).add(desem))).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (15.093,00 + "+perceptorBean.getValorAsBigDecimal("pension")+" + "+perceptorBean.getValorAsBigDecimal("desem")+ ")] * 0,43 = " + limite);
				}
			}

			if(perceptorBean.getValorAsBigDecimal("cuota").compareTo(limite) > 0 && limite.compareTo(BigDecimal.ZERO) > 0) {
				perceptorBean.setValor("cuota", limite);
				perceptorBean.escribirDesarrollo("CUOTA = "+limite);
			}
		}
		base1 = null;
		base2 = null;
		cuota1_1 = null;
		cuota1_2 = null;
		limite = null;		 
	}

	/**
	 * Each bracket adds its rate on the amount above its lower bound to the accumulated cuota at
	 * that bound. Every test is strictly less-than, so a value equal to a bound belongs to the
	 * higher bracket. Example: 15000 gives 2365.50 + (15000 - 12450) * 0.24 = 2977.50. The result
	 * is not rounded, and the log line is written here.
	 */
	private BigDecimal escala(BigDecimal blt, PerceptorBean perceptroBean) {
		BigDecimal aux = BigDecimal.ZERO;
		String frase = "";
		// Rates are 19% below 12450, then 24% to 20200, 30% to 35200, 37% to 60000, 45% to 300000
		// and 47% above. Each accumulated amount equals the previous one plus its full bracket,
		// for example 2365.50 + 7750 * 0.24 = 4225.50, so the scale has no jumps.
		if (blt.compareTo(BD12450) < 0) {
			aux = blt.multiply(BD019);
			frase = "CUOTA = "+ blt + " * 0.19 = "+aux;
		} else if(blt.compareTo(BD20200) < 0){
			aux = BD236550.add(blt.subtract(BD12450).multiply(BD024));
			frase = "CUOTA = 2365.50 + ("+ blt + " - 12450.00 * 0.24) = " + aux;
		} else if(blt.compareTo(BD35200) < 0){
			aux = BD42255.add(blt.subtract(BD20200).multiply(BD030));
			frase = "CUOTA = 4225.50 + ("+ blt + " - 20200.00 * 0.30) = " + aux;
		} else if(blt.compareTo(BD60000) < 0){
			aux = BD872550.add(blt.subtract(BD35200).multiply(BD037));
			frase = "CUOTA = 8725.50 + ("+ blt + " - 35200.00 * 0.37) = " + aux;
		} else if(blt.compareTo(BD300000) < 0){
			aux = BD1790150.add(blt.subtract(BD60000).multiply(BD045));
			frase = "CUOTA = 17901.50 + ("+ blt + " - 60000.00 * 0.45) = " + aux;
		} else {
			aux = BD12590150.add(blt.subtract(BD300000).multiply(BD047));			
			frase = "CUOTA = 125901.50 + ("+ blt + " - 300000.00 * 0.47) = " + aux;
		}
		perceptroBean.escribirDesarrollo(frase);
		return aux;
	}

	/**
	 * exentos starts false and becomes true only when retrib is at or below the threshold for
	 * situfam and numdes plus pension and desem. Example: situfam 3, no descendants and pension
	 * 600 make 14600 exempt but 14600.01 not. situfam 1 without descendants never becomes exempt
	 * here.
	 */
	private void rendimientosExentosDeRetencion(PerceptorBean perceptorBean) {
		perceptorBean.setValor("exentos", Boolean.valueOf(false));
		BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
		BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		// 17634 is the largest threshold, so pay above it plus the reductions skips the table
		// entirely.
		if(retrib.compareTo(BD17634.add(pension).add(desem)) <= 0){
			Integer situfam = (Integer)perceptorBean.getValor(ERR_SITUFAM);
			Integer numdes = (Integer)perceptorBean.getValor("numdes");

			if (situfam == 1){
				if(numdes == 1 && (retrib.compareTo(BD15947.add(pension).add(desem)) <= 0)){
					perceptorBean.setValor("exentos", Boolean.valueOf(true));
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				} else if (numdes > 1 && (retrib.compareTo(BD17100.add(pension).add(desem)) <= 0)){
					perceptorBean.setValor("exentos", Boolean.valueOf(true));
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
			} else if (situfam == 2){
				if(numdes == 0 && retrib.compareTo(BD15456.add(pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", Boolean.valueOf(true));
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				} else if (numdes == 1 && retrib.compareTo(BD16481.add(pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", Boolean.valueOf(true));
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				} else if (numdes > 1 && retrib.compareTo(BD17634.add(pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", Boolean.valueOf(true));
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
			} else if (situfam == 3){
				if(numdes == 0 && retrib.compareTo(BD14000.add(pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", Boolean.valueOf(true));
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				} else if (numdes == 1 && retrib.compareTo(BD14516.add(pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", Boolean.valueOf(true));
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				} else if (numdes > 1 && retrib.compareTo(BD15093.add(pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", Boolean.valueOf(true));
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
			}
		}
	}

	/**
	 * redu sums the pension, children and unemployment reductions set earlier in calcular, plus
	 * the conyuge input amount. The base is rntredu minus redu, floored at zero. Example: rntredu
	 * 15000 with pension 600 and no other reductions gives 14400.
	 */
	private void baseParaCalcularElTipoDeretencion(PerceptorBean perceptorBean) {
		perceptorBean.setValor("redu",(perceptorBean.getValorAsBigDecimal("pension").add(perceptorBean.getValorAsBigDecimal("hijos")).add(perceptorBean.getValorAsBigDecimal("desem")).add(perceptorBean.getValorAsBigDecimal("conyuge"))));
		perceptorBean.escribirDesarrollo("REDU = "+perceptorBean.getValorAsBigDecimal("pension") + " + "+perceptorBean.getValorAsBigDecimal("hijos") + " + "+perceptorBean.getValorAsBigDecimal("desem") + " + "+perceptorBean.getValorAsBigDecimal("conyuge") + " = "+perceptorBean.getValor("redu"));
		if(perceptorBean.getValorAsBigDecimal("rntredu").compareTo(perceptorBean.getValorAsBigDecimal("redu")) > 0){
			perceptorBean.setValor("base", perceptorBean.getValorAsBigDecimal("rntredu").subtract(perceptorBean.getValorAsBigDecimal("redu")));
			perceptorBean.escribirDesarrollo("BASE = "+perceptorBean.getValorAsBigDecimal("rntredu")+" - "+perceptorBean.getValorAsBigDecimal("redu")+" = "+perceptorBean.getValor("base"));
		} else {
			perceptorBean.setValor("base", BigDecimal.ZERO.setScale(2,BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("BASE = 0,00");
		}
	}

	/**
	 * minperfa is the sum of the four parts. Each helper stores its part under its own key before
	 * this sum reads it, so they must run first.
	 */
	private void minimoPersonalYFamiliar(PerceptorBean perceptorBean) {
		minimoDelContribuyente(perceptorBean);
		minimoPorDescendientesMenor25AniosODiscapacitados(perceptorBean);
		minimoPorAscendientesMayor65AniosODiscapacitados(perceptorBean);
		minimoPorDiscapacidad(perceptorBean);

		perceptorBean.setValor("minperfa", perceptorBean.getValorAsBigDecimal("mincon").add(perceptorBean.getValorAsBigDecimal("mindes")).add(perceptorBean.getValorAsBigDecimal("minas")).add(perceptorBean.getValorAsBigDecimal("mindis")));
	}

	private void minimoPorDiscapacidad(PerceptorBean perceptorBean) {
		minimoPorDiscapacidadDelContribuyente(perceptorBean);
		minimoPordiscapacidadDeDescendientesYAscendientes(perceptorBean);

		// mindis adds the contributor's own amount mindisc to mdisdeas, which covers descendants
		// and ascendants.
		perceptorBean.setValor("mindis",(perceptorBean.getValorAsBigDecimal("mindisc").add(perceptorBean.getValorAsBigDecimal("mdisdeas"))));
	}

	/**
	 * The loop count comes from the unsorted list, but items are read by index from
	 * descendientesOrdenados, which has the same size after ordenarDescendientes. Grade 1 adds
	 * 3000 and grade 2 adds 9000, times the porEntero factor. A further 3000 for assistance goes
	 * to grade 2, or to grade 1 with reduced mobility.
	 */
	private void minimoPordiscapacidadDeDescendientesYAscendientes(PerceptorBean perceptorBean) {
		@SuppressWarnings("unchecked")
		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor(ERR_DESCENDIENTES);
		int tamDesc = descendientes.size();

		descendientes = null;
		DescendienteBean d;
		BigDecimal disDes = BigDecimal.ZERO;
		BigDecimal asisDesc = BigDecimal.ZERO;
		// Discapacidad de descendientes
		for(int i=0; i<tamDesc; i++) {
			d = (DescendienteBean)perceptorBean.getValor(DESCENDIENTES_ORDENADOS,i);

			BigDecimal porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			int disca = d.getDiscapacidad();
			if(disca == 1){
				disDes = disDes.add(BD3000.multiply(porEntero));
			} else if (disca == 2){
				disDes = disDes.add(BD9000.multiply(porEntero));
			}

			if((disca == 2) || ((disca == 1) && (d.isMovilidadReducida()))) {
 				asisDesc = asisDesc.add(BD3000.multiply(porEntero));
 			}
 			d = null;
 			porEntero = null;
 		}
		// Sums are rounded to cents only after the loop, so partial amounts are added exactly
		// first.
		perceptorBean.setValor("disdes",disDes.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("asisdes",asisDesc.setScale(2,BigDecimal.ROUND_HALF_UP));

		disDes = null;
		asisDesc = null;

		// Discapacidad de Ascendientes
		@SuppressWarnings("unchecked")
		List<AscendienteBean> ascendientes = (List<AscendienteBean>)perceptorBean.getValor("ascendientes");
		int tamAsc = ascendientes.size();

		BigDecimal disAsc = BigDecimal.ZERO;
		BigDecimal asisAsc = BigDecimal.ZERO;
		AscendienteBean a;
		for(int i=0; i<tamAsc; i++) {
			a = ascendientes.get(i);

			// Ascendant amounts are divided by convivencia. Example: with convivencia 2, a grade 2
			// ascendant adds 4500 plus 1500 for assistance.
			BigDecimal convivencia = new BigDecimal(a.getConvivencia());

			int disca = a.getDiscapacidad();
			if(disca == 1){
				disAsc = disAsc.add(BD3000.divide(convivencia,10,BigDecimal.ROUND_HALF_UP));
			} else if (disca == 2){
				disAsc = disAsc.add(BD9000.divide(convivencia,10,BigDecimal.ROUND_HALF_UP));
			}

			if((disca == 2) || ((disca == 1) && (a.isMovilidadReducida()))) {
				asisAsc = asisAsc.add(BD3000.divide(convivencia,10,BigDecimal.ROUND_HALF_UP));
			}
			a = null;
			convivencia = null;
 		}
		ascendientes = null;
		perceptorBean.setValor("disas",disAsc.setScale(2,BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("asisas",asisAsc.setScale(2,BigDecimal.ROUND_HALF_UP));

		// mdisdeas sums the four stored parts, so it works with the values already rounded to
		// cents.
		perceptorBean.setValor("mdisdeas",(perceptorBean.getValorAsBigDecimal("disdes").add(perceptorBean.getValorAsBigDecimal("disas")).add(perceptorBean.getValorAsBigDecimal("asisdes")).add(perceptorBean.getValorAsBigDecimal("asisas"))));

		disAsc = null;
		asisAsc = null;
	}

	/**
	 * Grade 2 gives 9000 plus 3000 for assistance. Grade 1 gives 3000 and adds the 3000 for
	 * assistance only with movilper. Any other value gives zero for both.
	 */
	private void minimoPorDiscapacidadDelContribuyente(PerceptorBean perceptorBean) {
		Integer discaper = (Integer)perceptorBean.getValor("discaper");
		if (discaper.intValue() == 2){
			perceptorBean.setValor("disper", BD9000);
		} else if(discaper.intValue() == 1){
			perceptorBean.setValor("disper", BD3000);
		} else {
			perceptorBean.setValor("disper", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}

		if((discaper.intValue() == 2) || ((discaper.intValue() == 1) && ((Boolean)perceptorBean.getValor("movilper")))) {
			perceptorBean.setValor("asisper", BD3000);
		} else {
			perceptorBean.setValor("asisper", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}

		perceptorBean.setValor("mindisc", perceptorBean.getValorAsBigDecimal("disper").add(perceptorBean.getValorAsBigDecimal("asisper")));
	}

	/**
	 * Every listed ascendant adds 1150 divided by convivencia, and one whose computed age is over
	 * 74 adds 1400 more. Example: one ascendant aged 80 with convivencia 1 and one aged 70 with
	 * convivencia 2 give 1150 + 1400 + 575 = 3125. A null list is treated as empty.
	 */
	private void minimoPorAscendientesMayor65AniosODiscapacitados(PerceptorBean perceptorBean) {
		BigDecimal as65 = BigDecimal.ZERO;
		BigDecimal as75 = BigDecimal.ZERO;
		@SuppressWarnings("unchecked")
		List<AscendienteBean> ascendientes = (List<AscendienteBean>)perceptorBean.getValor("ascendientes");
		if(ascendientes ==  null) {
			ascendientes = new ArrayList<AscendienteBean>();
		}
		AscendienteBean a;
		int nD = ascendientes.size();
		for (int i = 0; i < nD; i++) {
			a = ascendientes.get(i);
			BigDecimal convivencia = new BigDecimal(a.getConvivencia());

			// The division keeps 10 decimals, so 1150 / 3 adds 383.3333333333, and the total is
			// rounded to cents once after the loop.
			as65 = as65.add(BD1150.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));

			int anioAsc = a.getAnioNacimiento();
			int edadAsc = 2021 - anioAsc;

			if (edadAsc > 74) {
				as75 = as75.add(BD1400.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			a = null;
			convivencia = null;
		}

		ascendientes = null;
		perceptorBean.setValor("as65",as65.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("as75",as75.setScale(2, BigDecimal.ROUND_HALF_UP));

		perceptorBean.setValor("minas",perceptorBean.getValorAsBigDecimal("as65").add(perceptorBean.getValorAsBigDecimal("as75")));

		as65 = null;
		as75 = null;
	}

	/**
	 * Descendants are taken oldest first, so the position chooses the amount: 2400, 2700, 4000,
	 * then 4500 for each further one, times the porEntero factor. Each one born, or adopted, after
	 * the cutoff year in the code adds 2800 more. Example: three whole-count children with the
	 * youngest past the cutoff give 2400 + 2700 + 4000 + 2800 = 11900.
	 */
	private void minimoPorDescendientesMenor25AniosODiscapacitados(PerceptorBean perceptorBean) {
		@SuppressWarnings("unchecked")
		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor(ERR_DESCENDIENTES);
		if (descendientes ==  null) {
			descendientes = new ArrayList<DescendienteBean>();
		}
		int tamDesc = descendientes.size();

		descendientes = null;
		BigDecimal mindesg = BigDecimal.ZERO;
		BigDecimal mindes3 = BigDecimal.ZERO;
		DescendienteBean d;
		for (int i = 0; i < tamDesc; i++) {
			d = ((DescendienteBean) perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i));
			int anioDesc = d.getAnioNacimiento();
			BigDecimal porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			// The switch uses the loop index, the position in birth order, not the descendant's
			// age. A descendant counted by half still takes up a position.
			switch(i) {
				case 0:
					mindesg = mindesg.add(BD2400.multiply(porEntero));
					break;
				case 1:
					mindesg = mindesg.add(BD2700.multiply(porEntero));
					break;
				case 2:
					mindesg = mindesg.add(BD4000.multiply(porEntero));
					break;
				default:
					mindesg = mindesg.add(BD4500.multiply(porEntero));
					break;
			}

			int anioAdop = d.getAnioAdopcion();
			// The adoption branch needs the adoption year to be at least the birth year, so an
			// adoption year of 0 never qualifies.
			if((anioDesc > 2018) || ((anioAdop >= anioDesc) && (anioAdop > 2018))) {
				mindes3 = mindes3.add(BD2800.multiply(porEntero));
			}
			d = null;
			porEntero = null;
		}
		perceptorBean.setValor("mindesg", mindesg.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("mindes3", mindes3.setScale(2, BigDecimal.ROUND_HALF_UP));

		mindesg = null;
		mindes3 = null;

		perceptorBean.setValor("mindes", perceptorBean.getValorAsBigDecimal("mindesg").add(perceptorBean.getValorAsBigDecimal("mindes3")));
	}

	/**
	 * The minimum starts at 5550, adds 1150 over 64 and another 1400 over 74. At age 80 that is
	 * 8100, the cap checked after the log line.
	 */
	private void minimoDelContribuyente(PerceptorBean perceptorBean) {
		perceptorBean.setValor("minper", BD5550);
		// The age is the fixed year in the code minus anoper, with no month involved.
		long edad = 2021 - (Integer)perceptorBean.getValor("anoper");

		if(edad>64){
			perceptorBean.setValor("per65", BD1150);
		} else {
			perceptorBean.setValor("per65", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		if(edad>74){
			perceptorBean.setValor("per75", BD1400);
		} else {
			perceptorBean.setValor("per75", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}

		perceptorBean.setValor("mincon", perceptorBean.getValorAsBigDecimal("minper").add(perceptorBean.getValorAsBigDecimal("per65")).add(perceptorBean.getValorAsBigDecimal("per75")));
		perceptorBean.escribirDesarrollo("MINCON = "+perceptorBean.getValorAsBigDecimal("minper")+" + "+perceptorBean.getValorAsBigDecimal("per65")+" + "+perceptorBean.getValorAsBigDecimal("per75")+" = "+perceptorBean.getValor("mincon"));
		if(perceptorBean.getValorAsBigDecimal("mincon").compareTo(BD8100) > 0){
			perceptorBean.setValor("mincon",BD8100);
		}
	}

	/**
	 * situper 3 gets 1200. The amount enters redu, lowering the base, and raises every exemption
	 * and 43% limit threshold.
	 */
	private void reduccionPorSerDesempleado(PerceptorBean perceptorBean) {
		if((Integer)perceptorBean.getValor("situper") == 3){
			perceptorBean.setValor("desem", BD1200);
		} else {
			perceptorBean.setValor("desem", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * More than two descendants of any age in numdes give 600, which enters redu.
	 */
	private void reduccionMasDe2Descendientes(PerceptorBean perceptorBean) {
		if((Integer)perceptorBean.getValor("numdes") > 2){
			perceptorBean.setValor("hijos", BD600);
		} else {
			perceptorBean.setValor("hijos", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * situper 2 gets 600, which enters redu and raises the exemption and limit thresholds like
	 * desem.
	 */
	private void reduccionPensionistaDeLaSSOClasesPasivas(PerceptorBean perceptorBean) {
		if((Integer)perceptorBean.getValor("situper")  == 2){
			perceptorBean.setValor("pension", BD600);
		} else {
			perceptorBean.setValor("pension",BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * Other expenses are 2000 general, plus 2000 with movil, plus for situper 1 only 7750 for
	 * grade 2 or grade 1 with movilper, or 3500 for grade 1 alone. They cannot exceed retrib minus
	 * cotizaciones and are zero when that difference is negative. Example: retrib 3000,
	 * cotizaciones 200 and movil give 4000, capped to 2800.
	 */
	private void calculosGastosDeducibles(PerceptorBean perceptorBean) {
		perceptorBean.setValor("gastosgen", BD2000);
		if((Boolean)perceptorBean.getValor("movil")){
			perceptorBean.setValor("incregasmovil",BD2000);
		} else {
			perceptorBean.setValor("incregasmovil",BigDecimal.ZERO);
		}
		int discaper;
		// The disability expense increase applies only to situper 1; other situations get zero
		// whatever discaper says.
		if((Integer)perceptorBean.getValor("situper") == 1){
			discaper = (Integer)perceptorBean.getValor("discaper");
			if(discaper == 2 || (discaper == 1 && (Boolean)perceptorBean.getValor("movilper"))){
				perceptorBean.setValor("incregasdistra", BD7750);
			} else if (discaper == 1) {
				perceptorBean.setValor("incregasdistra", BD3500);
			} else {
				perceptorBean.setValor("incregasdistra", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			}
		} else {
			perceptorBean.setValor("incregasdistra",BigDecimal.ZERO);
		}
		perceptorBean.setValor("otrosgastos", perceptorBean.getValorAsBigDecimal("gastosgen").add(perceptorBean.getValorAsBigDecimal("incregasmovil")).add(perceptorBean.getValorAsBigDecimal("incregasdistra")));
		perceptorBean.escribirDesarrollo("OTROS GASTOS = "+perceptorBean.getValorAsBigDecimal("gastosgen")+" + "+ perceptorBean.getValorAsBigDecimal("incregasmovil")+" + "+perceptorBean.getValorAsBigDecimal("incregasdistra")+" = " + perceptorBean.getValor("otrosgastos"));
		BigDecimal valor = perceptorBean.getValorAsBigDecimal(ERR_RETRIB).subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"));
		if(valor.compareTo(BigDecimal.ZERO) < 0){
			perceptorBean.setValor("otrosgastos",BigDecimal.ZERO);
			perceptorBean.escribirDesarrollo("OTROS GASTOS = 0");
		} else if (perceptorBean.getValorAsBigDecimal("otrosgastos").compareTo(valor) > 0) {
			perceptorBean.setValor("otrosgastos", valor);
			perceptorBean.escribirDesarrollo("OTROS GASTOS = "+perceptorBean.getValorAsBigDecimal(ERR_RETRIB)+" - "+perceptorBean.getValorAsBigDecimal("cotizaciones")+" = "+valor);
		}
		perceptorBean.setValor("gastos",perceptorBean.getValorAsBigDecimal("cotizaciones").add(perceptorBean.getValorAsBigDecimal("otrosgastos")));
		perceptorBean.escribirDesarrollo("GASTOS = "+perceptorBean.getValorAsBigDecimal("cotizaciones")+" + "+ perceptorBean.getValorAsBigDecimal("otrosgastos")+" = "+ perceptorBean.getValor("gastos"));
	}

	/**
	 * rnt subtracts both irregular amounts and cotizaciones from retrib, floored at zero.
	 * otrosgastos is subtracted later, in rendimientoNetoReducido.
	 */
	private void rendimientoNetoTrabajo(PerceptorBean perceptorBean) {
		perceptorBean.setValor("rnt",BigDecimal.ZERO.max(perceptorBean.getValorAsBigDecimal(ERR_RETRIB).subtract(perceptorBean.getValorAsBigDecimal(ERR_IRREGULAR1)).subtract(perceptorBean.getValorAsBigDecimal("irregular2")).subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"))));
		perceptorBean.escribirDesarrollo("RNT = "+perceptorBean.getValorAsBigDecimal(ERR_RETRIB)+ " - "+ perceptorBean.getValorAsBigDecimal(ERR_IRREGULAR1)+ " - "+ perceptorBean.getValorAsBigDecimal("irregular2")+" - "+perceptorBean.getValorAsBigDecimal("cotizaciones")+" = "+perceptorBean.getValor("rnt"));
	}

	private void reduccionPorObtencionDeRendimientosDelTrabajo(PerceptorBean perceptorBean) {
		reduccionDeCaracterGeneral(perceptorBean);
	}

	/**
	 * Example: rnt 15000 gives 5565 - 1.5 * 1885 = 2737.50. The BigDecimal rebuilt from the string
	 * keeps scale 2.
	 */
	private void reduccionDeCaracterGeneral(PerceptorBean perceptorBean) {
		if(perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD13115) <= 0) {
			perceptorBean.setValor("red20", BD5565);
			perceptorBean.escribirDesarrollo("RED20 = 5.565,00");
		} else if(perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD16825) <= 0) {
			BigDecimal red20 = BD5565.subtract(BD15.multiply(perceptorBean.getValorAsBigDecimal("rnt").subtract(BD13115)));
			perceptorBean.setValor("red20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
			perceptorBean.escribirDesarrollo("RED20 = 5.565 - [1.5 * ("+perceptorBean.getValorAsBigDecimal("rnt")+" - 13.115,00)] = "+perceptorBean.getValor("red20"));
		} else{
			perceptorBean.setValor("red20", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("RED20 = 0");
		}
	}

	/**
	 * rntredu is rnt minus otrosgastos minus red20, floored at zero so the base cannot turn
	 * negative.
	 */
	private void rendimientoNetoReducido(PerceptorBean perceptorBean) {
		perceptorBean.setValor("rntredu",perceptorBean.getValorAsBigDecimal("rnt").subtract(perceptorBean.getValorAsBigDecimal("otrosgastos")).subtract(perceptorBean.getValorAsBigDecimal("red20")));
		perceptorBean.setValor("rntredu",perceptorBean.getValorAsBigDecimal("rntredu").max(BigDecimal.ZERO));
		perceptorBean.escribirDesarrollo("RNTREDU = "+perceptorBean.getValorAsBigDecimal("rnt")+" - "+perceptorBean.getValorAsBigDecimal("otrosgastos")+" - "+perceptorBean.getValorAsBigDecimal("red20" ) + " = "+perceptorBean.getValor("rntredu"));
	}

	/**
	 * Returns a new PerceptorBeanImpl for the caller to fill before validar and calcular.
	 */
	@Override
	public PerceptorBean createPerceptorBean() {
		return new es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl();
	}

	/**
	 * Returns a read-only view of the bean's error list; callers cannot add or remove through it.
	 */
	@Override
	public List<ErrorValidacionBean> getErrores(PerceptorBean perceptorBean) {
		return Collections.unmodifiableList(perceptorBean.getErr());
	}

	/**
	 * Counts the descendants in birth order after sorting; numdes counts every one. Those under 3,
	 * or adopted after the cutoff year, go to numdes3. The others go to numdes325 if under 25 or
	 * disabled. The "en" counters only count whole-count descendants. The first three store "Por
	 * entero" or "Por mitad" in comhijo1 to comhijo3, and the rest go to numdesmas3.
	 */
	private void calculoYComputoDeDescendientes(PerceptorBean perceptorBean) {
		int numDesc = 0;	// calculo descendientes
		int numDes3 = 0;	// menores de 3
		int numDes325 = 0;	// menores de 25 desde 3
		int numDes3En = 0;
		int numDes325En = 0;
		int numDesMas3 = 0;
		int numDesMas3En = 0;
		int numDes3365 = 0;
		int numDes3365En = 0;
		int numDescMov = 0;
		int numDes65 = 0;
		int numDes65En = 0;
		int numDescMovEn = 0;
		ordenarDescendientes(perceptorBean);
		@SuppressWarnings("unchecked")
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>)perceptorBean.getValor("descendientesOrdenados");
		String comhijo1 = "";
		String comhijo2 = "";
		String comhijo3 = "";
		int nD = descendientesOrdenados.size();
		for (int i = 0; i < nD; i++) {
			DescendienteBean descendiente = descendientesOrdenados.get(i);
			int anioDesc = descendiente.getAnioNacimiento();
			int edadDesc = 2021 - anioDesc;
			int anioAdop = descendiente.getAnioAdopcion();
			// porEntero holds PerceptorBeanTipos.UNO or UNMEDIO. Comparing it with UNO is how the
			// en counters and the comhijo texts detect whole counting.
			BigDecimal porEntero = descendiente.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			int disca = descendiente.getDiscapacidad();

			numDesc++;
			// A descendant aged 25 or more without disability, and not adopted after the cutoff,
			// falls in neither group but still counts in numdes.
			if(edadDesc >= 3 && anioAdop <= 2018) {
				if((edadDesc >= 3 && edadDesc < 25) || (edadDesc >= 25 && disca != 0)) {
					numDes325++;
					if(porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
						numDes325En++;
					}
				}
			} else {
				numDes3++;
				if(porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes3En++;
				}
			}
			switch(numDesc) {
				case 1:
					comhijo1 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD;
					break;
				case 2:
					comhijo2 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD;
					break;
				case 3:
					comhijo3 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD;
					break;
				default:
					numDesMas3++;
					if(porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
						numDesMas3En++;
					}
					break;
			}

			// Disability grades 1 and 2 are counted separately, and the reduced-mobility counters
			// only apply to grade 1.
			if(disca == 1) {
				numDes3365++;
				if(descendiente.isMovilidadReducida()) {
					numDescMov++;
				}
				if(porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes3365En++;
					if(descendiente.isMovilidadReducida()) {
						numDescMovEn++;
					}
				}
			} else if(disca == 2) {
				numDes65++;
				if(porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes65En++;
				}
			}
			descendiente = null;
			porEntero = null;
		}
		descendientesOrdenados = null;

		// Every count is stored even when zero, so each call replaces the values from any earlier
		// call.
		perceptorBean.setValor("numdes", Integer.valueOf(numDesc));
		perceptorBean.setValor("numdes3", Integer.valueOf(numDes3));
		perceptorBean.setValor("numdes325", Integer.valueOf(numDes325));
		perceptorBean.setValor("numdesmas3", Integer.valueOf(numDesMas3));
		perceptorBean.setValor("numdesmas3en", Integer.valueOf(numDesMas3En));
		perceptorBean.setValor("numdes325en", Integer.valueOf(numDes325En));
		perceptorBean.setValor("numdes3en", Integer.valueOf(numDes3En));
		perceptorBean.setValor("numdes3365", Integer.valueOf(numDes3365));
		perceptorBean.setValor("numdes3365en", Integer.valueOf(numDes3365En));
		perceptorBean.setValor("numdesmov", Integer.valueOf(numDescMov));
		perceptorBean.setValor("numdesmoven", Integer.valueOf(numDescMovEn));
		perceptorBean.setValor("numdes65", Integer.valueOf(numDes65));
		perceptorBean.setValor("numdes65en", Integer.valueOf(numDes65En));

		perceptorBean.setValor("comhijo1", comhijo1);
		perceptorBean.setValor("comhijo2", comhijo2);
		perceptorBean.setValor("comhijo3", comhijo3);
	}

	/**
	 * Ascendants over 74 go to numas75a. Those aged 65 to 74, or younger with any disability, go
	 * to numas65a. The "en" counters count only convivencia 1. Grades 1 and 2 are counted
	 * separately, with mobility only for grade 1.
	 */
	private void calculoYComputoDeAscendientes(PerceptorBean perceptorBean) {
		int numAsc = 0;		// calculo de ascendientes		
		int numAs65A = 0;
		int numAs65AEn = 0;
		int numAs75A = 0;
		int numAs75AEn = 0;
		int numAs3365 = 0;
		int numAs3365En = 0;
		int numAs65 = 0;
		int numAs65En = 0;
		int numAsMov = 0;
		int numAsMovEn = 0;
		@SuppressWarnings("unchecked")
		List<AscendienteBean> ascendientes = (List<AscendienteBean>)perceptorBean.getValor("ascendientes");
		int nD = ascendientes.size();
		for (int i = 0; i < nD; i++) {
			AscendienteBean ascendiente = ascendientes.get(i);
			BigDecimal convivencia = new BigDecimal(ascendiente.getConvivencia());
			int edadAs = 2021 - ascendiente.getAnioNacimiento();
			int disca = ascendiente.getDiscapacidad();

			numAsc++;
			if(edadAs > 74){
				numAs75A++;
				if(convivencia.intValue() == 1){
					numAs75AEn++;
				}
			} else if ( (edadAs <= 74) && (edadAs > 64) || ((edadAs <= 64) && (disca != 0))){
				numAs65A++;
				if(convivencia.intValue() == 1){
					numAs65AEn++;
				}
			}
			if(disca == 1){
				numAs3365++;
				if(convivencia.intValue() == 1){
					numAs3365En++;
				}
				if(ascendiente.isMovilidadReducida()){
					numAsMov++;
					if (convivencia.intValue() == 1){
						numAsMovEn++;
					}
				}
			} else if(disca == 2){
				numAs65++;
				if(convivencia.intValue() == 1){
					numAs65En++;
				}
			}
			ascendiente = null;
			convivencia = null;
		}
		ascendientes = null;

		perceptorBean.setValor("numas", Integer.valueOf(numAsc));
		perceptorBean.setValor("numas65a", Integer.valueOf(numAs65A));
		perceptorBean.setValor("numas65aen", Integer.valueOf(numAs65AEn));
		perceptorBean.setValor("numas75a", Integer.valueOf(numAs75A));
		perceptorBean.setValor("numas75aen", Integer.valueOf(numAs75AEn));
		perceptorBean.setValor("numas3365", Integer.valueOf(numAs3365));
		perceptorBean.setValor("numas3365en", Integer.valueOf(numAs3365En));
		perceptorBean.setValor("numas65", Integer.valueOf(numAs65));
		perceptorBean.setValor("numas65en", Integer.valueOf(numAs65En));
		perceptorBean.setValor("numasmov", Integer.valueOf(numAsMov));
		perceptorBean.setValor("numasmoven", Integer.valueOf(numAsMovEn));
	}

	/**
	 * Si hay alguna de las causas de regularizacion seleccionadas se marca la regularizacion
	 * para la percepcion.
	 *
	 * @param perceptorBean
	 */
	private void setRegularizacion(PerceptorBean perceptorBean) {
		// The array is used only for its length; each element is read through getValor("causa",
		// i). The flag becomes true at the first selected cause from index 1 and is stored either
		// way.
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");

		boolean regularizacion = false;
		// empezamos en 1 para saltarnos la posicion 0
		for (int i = 1; i < causa.length; i++){
			if((Boolean)perceptorBean.getValor("causa",i)){
				regularizacion = true;
				break;
			}
		}
		perceptorBean.setValor("regularizacion", Boolean.valueOf(regularizacion));
	}

	/**
	 * Valida Nif tambien en mayusculas
	 */
	private boolean validaNifMayus(String nif) {
		// Each character must appear in VALIDOSNIF. An empty string passes, which is why callers
		// test for emptiness first.
		boolean valida = true;
		int length = nif.length();
		for(int i=0;i<length;i++) {
			if(VALIDOSNIF.indexOf(nif.charAt(i))==-1){
				return false;
			}
		}
		return valida;
	}

	/**
	 * Rellena el array descendientesOrdenados con una copia de descendientes y los ordena por orden cronologico.
	 * La lista descendientesOrdenados debe existir antes de llamar a este metodo.
	 *
	 * @param perceptorBean
	 */
	protected void ordenarDescendientes(PerceptorBean perceptorBean) {
		// Collections.copy needs a destination at least as long as the source, so the list is
		// first filled with that many references to one placeholder bean, which the copy then
		// replaces. Collections.sort is stable, so equal birth years keep their input order, and
		// ascending years put the oldest first.
		@SuppressWarnings("unchecked")
		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor("descendientes");
		@SuppressWarnings("unchecked")
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>)perceptorBean.getValor("descendientesOrdenados");
		descendientesOrdenados.clear();
		descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(), perceptorBean.createDescendienteBean()));
		Collections.copy(descendientesOrdenados, descendientes);
		Collections.sort(descendientesOrdenados, new Comparator<DescendienteBean>() {
			@Override
			public int compare(DescendienteBean o1, DescendienteBean o2) {
				return ((DescendienteBean)o1).getAnioNacimiento() - ((DescendienteBean)o2).getAnioNacimiento();
			}
		});

		perceptorBean.setValor("descendientesOrdenados", descendientesOrdenados);
		descendientes = null;
		descendientesOrdenados = null;
	}

	/**
	 * Returns false as soon as one descendant is born after the cutoff year or has disability
	 * grade 2. An empty list, or one with no such descendant, returns true.
	 */
	@Override
	public boolean avisoMonoparental(PerceptorBean perceptorBean) {
		@SuppressWarnings("unchecked")
		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor(ERR_DESCENDIENTES);
		int nD = descendientes.size();
		for (int i = 0; i < nD; i++) {
			DescendienteBean d = descendientes.get(i);
			int anioDesc = d.getAnioNacimiento();
			int disca = d.getDiscapacidad();

			// The unsorted list is enough here because the first match returns and the order does
			// not change the answer.
			if(anioDesc > 2003) {
				return false;
			} else if(anioDesc <= 2003 && disca == 2) {
				return false;
			}
		}
		DescendienteBean d = null;
		descendientes = null;
		return true;
	}

	/**
	 * Compares the rate actually withheld, retenido over percibido truncated to four decimals,
	 * with tipoa as a fraction. Example: retenido 1500 and percibido 10000 give 0.1500, and tipoa
	 * 16 gives 0.16, a difference of 0.01. No regularisation, or any of causes 9, 10 and 11,
	 * suppresses the warning.
	 */
	@Override
	public boolean avisoTipoA(PerceptorBean perceptorBean) {
		boolean[] causa;
		// si no hay regularizacion, no hay AvisoTipoA
		if ((Boolean)perceptorBean.getValor("regularizacion") == false) {
			return false;
		}
		causa = (boolean[])perceptorBean.getValor("causa");

		// si hay causas de regularizacion de pagos no hay aviso
		if(!(causa[9] || causa[11] || causa[10])){
			BigDecimal tipoACalculado = perceptorBean.getValorAsBigDecimal("retenido").divide(perceptorBean.getValorAsBigDecimal("percibido"),10,BigDecimal.ROUND_HALF_UP).setScale(4, BigDecimal.ROUND_DOWN);
			BigDecimal porcentajeTipoA = perceptorBean.getValorAsBigDecimal("tipoa").divide(BigDecimal.valueOf(100)); 
			BigDecimal diferencia = porcentajeTipoA.subtract(tipoACalculado).abs();

			// A difference equal to MARGEN_ERROR_TIPO counts as within the margin and gives no
			// warning.
			int resultado = PerceptorBeanTipos.MARGEN_ERROR_TIPO.compareTo(diferencia);
			diferencia = null;
			tipoACalculado = null;
			if(resultado == 0 || resultado > 0){
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Warns when a regularisation not due to causes 9, 10 or 11 has no basea.
	 */
	@Override
	public boolean avisosBaseA(PerceptorBean perceptorBean) {
		boolean[] causa;
		if((Boolean)perceptorBean.getValor("regularizacion") == false){
			return false;
		}
		causa = (boolean[])perceptorBean.getValor("causa");
		if(!(causa[11] || causa[10] || causa[9])) {
			if(perceptorBean.getValorAsBigDecimal("basea").compareTo(BigDecimal.ZERO) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Warns for cause 11 when the new annual pay is below what was already paid.
	 */
	@Override
	public boolean avisosRetribA(PerceptorBean perceptorBean) {
		if ((Boolean)perceptorBean.getValor("regularizacion") && (Boolean)perceptorBean.getValor("causa",11) && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(perceptorBean.getValorAsBigDecimal("percibido")) < 0)){
			return true;
		}
		return false;
	}
	
	/**
	 * Runs after calcular because it compares computed values with inputs from before the
	 * regularisation. Cause 1 needs a changed base and cause 2 a changed minimum. A negative
	 * minopago, which cause 10 can produce, is an error when minopagoa was given. As in validar,
	 * it returns true only when the error list is empty.
	 */
	@Override
	public boolean validarPostCalculos(PerceptorBean perceptorBean) {
		boolean[] causa;
		
		causa = (boolean[])perceptorBean.getValor("causa");
		
		if(causa[1] && perceptorBean.getValorAsBigDecimal("base").compareTo(perceptorBean.getValorAsBigDecimal("basea")) == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9083",
					"De los datos introducidos no se desprende que se hayan " +
					"producido variaciones en la base para determinar el tipo de retenci\u00F3n, " +
					"lo cual es incompatible con la causa de regularizaci\u00F3n consignada.",
					ERR_BASEA, -1));
		}
		
		if(causa[2] && perceptorBean.getValorAsBigDecimal("minperfa").compareTo(perceptorBean.getValorAsBigDecimal("minperfaa")) == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9084",
					"De los datos introducidos no se desprende que se hayan " +
					"producido variaciones en el m\u00EDnimo personal y familiar " +
					"para determinar el tipo de retenci\u00F3n, lo cual " +
					"es incompatible con la causa de regularizaci\u00F3n consignada.",
					ERR_MINPERFAA, -1));
		}
		
		if ((Boolean) perceptorBean.getValor("regularizacion") && perceptorBean.getValorAsBigDecimal("minopagoa").compareTo(BigDecimal.ZERO) != 0 && 
				perceptorBean.getValorAsBigDecimal("minopago").compareTo(BigDecimal.ZERO) < 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, 
					"R9085",
					"La cantidad consignada en importe de la minoraci\u00F3n por " +
					"pagos de pr\u00E9stamos para la vivienda determinado antes " +
					"de la regularizaci\u00F3n es incorrecta.",
					ERR_MINOPAGOA, -1));
		}

		return perceptorBean.getErr().isEmpty(); 
	}
	
	
	/**
	 * The version comes from a properties resource on the classpath. An IOException is ignored,
	 * leaving the properties empty, and getProperty then returns null, as it also does for a
	 * missing key.
	 */
	@Override
	public String getVersion() {
		Properties prop = new Properties();
		try {
			prop.load(this.getClass().getResourceAsStream("/WEB-INF/R210/modelo.properties"));
		} catch (IOException e) {}
		return prop.getProperty("version.mc");
	}
	
	/////////////////////////////////////////////////////////////////////Metodos relacionados con el servicio de datos externos
	
	@Override
	@SuppressWarnings("serial")
	public PerceptorBean createPerceptorBeanFromJson(String perceptorJson) {
		/**
		 * From JSON
		 */
		class AscendienteAdapter extends TypeAdapter<AscendienteBean> {
		    /**
		     * Gson cannot instantiate the interface types AscendienteBean and DescendienteBean, so
		     * these adapters read each JSON object field by field and call the implementation
		     * constructors. Unknown names are skipped, absent fields default to 0 or false, and a
		     * JSON null yields a null element.
		     */
		    @Override
			public AscendienteBean read(JsonReader reader) throws IOException {
		      if (reader.peek() == JsonToken.NULL) {
		        reader.nextNull();
		        return null;
		      }

		      int anioNacimiento = 0;
		      int convivencia = 0;
		      int discapacidad = 0;
		      boolean movilidadReducida = false;

		      // Every name read must be followed by consuming its value, which skipValue does for
		      // unknown names; otherwise the reader would fall out of step before endObject.
		      reader.beginObject();
		      while (reader.hasNext()) {
		        String name = reader.nextName();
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

		      return (AscendienteBean) new es.selbezo.pret.c200.imp.bean.AscendienteBeanImpl(anioNacimiento, convivencia, discapacidad,
		          movilidadReducida);
		    }

		    /**
		     * write does nothing, so these adapters support reading only.
		     */
		    @Override
			public void write(JsonWriter arg0, AscendienteBean arg1) throws IOException {
		    }
		  }
		
		 class DescendienteAdapter extends TypeAdapter<DescendienteBean> {
            @Override
            public DescendienteBean read(JsonReader reader) throws IOException {
              if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
              }

              int anioNacimiento = 0;
              int anioAdopcion = 0;
              boolean porEntero = false;
              int discapacidad = 0;
              boolean movilidadReducida = false;

              reader.beginObject();
              while (reader.hasNext()) {
                String name = reader.nextName();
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
              return (DescendienteBean) new es.selbezo.pret.c200.imp.bean.DescendienteBeanImpl(anioNacimiento, anioAdopcion, porEntero,
                  discapacidad, movilidadReducida);
            }

            @Override
            public void write(JsonWriter arg0, DescendienteBean arg1) throws IOException {
            }
          }

		    
		    // The adapters are registered for the interface types so that list elements of those
		    // types inside PerceptorBeanImpl are built through them.
		    Gson gson = new GsonBuilder().registerTypeAdapter(DescendienteBean.class, new DescendienteAdapter())
	    		      .registerTypeAdapter(AscendienteBean.class, new AscendienteAdapter()).create();
	    // Only deserialises: no validation or calculation runs, so validar and calcular must still
	    // be called on the result.
	    return gson.fromJson(perceptorJson, PerceptorBeanImpl.class);
	    
	}
		
	/**
	 * Each character must pass the extended check. An empty string passes, and a null string
	 * throws inside the try and returns false.
	 */
	public static boolean esAlfabeticoAEAT(String sCadena) {
		try {
			for(int i = 0;i < sCadena.length();i++) {
				if(!esAlfabeticoAEAT(sCadena.charAt(i),true)) {
					return false;
				}
			}
			return true;
		} catch(Exception ex) {
			return false;
		}
	}

	/**
	 * With admitirExtendido, lowercase ASCII letters and the listed accented, ç and ñ characters
	 * are accepted. Uppercase ASCII letters, Ñ, Ç, space and the listed punctuation are accepted
	 * either way. The range tests cast the char to byte; for ASCII characters that equals the
	 * character code, so 97 to 122 is 'a' to 'z'.
	 */
	public static boolean esAlfabeticoAEAT(char c, boolean admitirExtendido) {
		try {
			
			if(admitirExtendido) {
				if((byte) c >= 97 && (byte) c <= 122)
					return true;

				if( c == 'ç')
					return true;
				
				if( c == 'ñ')
					return true;
				
				if(  c == 'á' || c== 'Á' ||  c == 'À' || c== 'à'|| c== 'ä' || c== 'Ä')
					return true;
				
				if(  c == 'é' || c== 'É' ||  c == 'È' || c== 'è'|| c== 'ë' || c== 'Ë')
					return true;

				if(  c == 'í' || c== 'Í' ||  c == 'Ì' || c== 'ì'|| c== 'ï' || c== 'Ï')
					return true;

				if(  c == 'ó' || c== 'Ó' ||  c == 'Ò' || c== 'ò'|| c== 'ö' || c== 'Ö')
					return true;

				if(  c == 'ú' || c== 'Ú' ||  c == 'Ù' || c== 'ù'|| c== 'ü' || c== 'Ü')
					return true;
			}

			// Uppercase ASCII letters are accepted whether or not admitirExtendido is set.
			if(esAlfabetico(c))
				return true;

			if( c == 'Ñ')
				return true;

			if( c == 'Ç')
				return true;

			if(c == '-')
				return true;
			
			if(c == ' ')
				return true;
			
			if(c == '\'')//apostrofe
				return true;

			if( c == '.')
				return true;
			
			if(c == ',')
				return true;
			
			if(c == ':')
				return true;
			
			if( c == '_')
				return true;
			
			if( c=='(')
				return true;
			
			if( c==')')
				return true;
			
			if( c=='&')
				return true;

			return false;

		} catch (Exception ex) {
			return false;
		}
	}
	
	public static boolean esAlfabetico(char c) {
		return ascii65a90(c);
	}
	
	/**
	 * True for byte values 65 to 90, which for ASCII characters are 'A' to 'Z'.
	 */
	private static boolean ascii65a90(char c) {
		return (byte) c >= 65 && (byte) c <= 90;
	}
	
	/**
	 * Applies the character test to every position. An empty string passes, and a null string is
	 * caught and returns false.
	 */
	public static boolean esAlfanumericaAEAT(String sCadena) {
		try {
			for(int i = 0;i < sCadena.length();i++) {
				if(!esAlfanumericaAEAT(sCadena.charAt(i))) {
					return false;
				}
			}
			return true;
		} catch(Exception Ex) {
			return false;
		}
	}

	public static boolean esAlfanumericaAEAT(char c) {
		try {
			// Letters come from the extended alphabetic check, so any name that esAlfabeticoAEAT
			// accepts is also accepted here, with digits, ';' and '/' allowed on top.
			if(esAlfabeticoAEAT(c,true))
				return true;
			
			if(esNumerica(c))
				return true;

			if( c==';')
				return true;

			if( c=='/')
				return true;

			return false;

		} catch (Exception ex) {
			return false;
		}
	}	
	
	public static boolean esNumerica(char c) {
		return ascii48a57(c);
	}
	
	/**
	 * True for byte values 48 to 57, which for ASCII characters are the digits '0' to '9'.
	 */
	private static boolean ascii48a57(char c){
		return (byte) c >= 48 && (byte) c <= 57;
	}

}
