package com.priretix.mysql

import groovy.sql.Sql
import oracle.OracleStandIn
import org.junit.Test

import static org.junit.Assert.*

class HistoricoMysqlTest {

	@Test
	void copiaLasCuatroTablasConSusFechas() {
		def historico = Sql.newInstance('jdbc:mysql://localhost:3307/sim', 'root', 'PASSWORD_PLACEHOLDER')
		def filas = [SIM_PRESTAMO: 3, SIM_PRESTAMO_GRUPO: 1, SIM_TABLA_AMORTIZACION: 3, SIM_TABLA_AMORT_ACCESORIO: 2]
		// The history database outlives the test, so it is emptied first; otherwise rows left by
		// earlier runs would inflate the counts checked below.
		filas.keySet().each { historico.execute('DELETE FROM ' + it) }
		def conn = OracleStandIn.connect()
		new Sql(conn).with {
			// Every copied row must carry this date as FECHA_HISTORICO.
			execute("INSERT INTO PFIN_PARAMETRO VALUES (DATE '2026-12-01')")
			execute("INSERT INTO SIM_PRESTAMO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, MONTO_MAXIMO) VALUES ('SIM', 'EMP', 1, 1500.5), ('SIM', 'EMP', 2, 800)")
			// Loan 1 belongs to groups 10 and 11 and loan 2 to none, so SIM_PRESTAMO expects 3
			// rows: two for loan 1 and one for loan 2 with a null group.
			execute("INSERT INTO SIM_PRESTAMO_GPO_DET VALUES ('SIM', 'EMP', 10, 1), ('SIM', 'EMP', 11, 1)")
			execute("INSERT INTO SIM_PRESTAMO_GRUPO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO_GRUPO) VALUES ('SIM', 'EMP', 10)")
			execute("INSERT INTO SIM_TABLA_AMORTIZACION (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, IMP_PAGO) VALUES ('SIM', 'EMP', 1, 1, 250.75), ('SIM', 'EMP', 1, 2, 250.75), ('SIM', 'EMP', 2, 1, 400)")
			execute("INSERT INTO SIM_TABLA_AMORT_ACCESORIO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, ID_ACCESORIO, IMP_ACCESORIO) VALUES ('SIM', 'EMP', 1, 1, 5, 12.5), ('SIM', 'EMP', 1, 2, 5, 12.5)")
		}

		new historicoMysql().copyToMysql(conn)

		filas.each { tabla, cuantas ->
			def copiadas = historico.rows('SELECT FECHA_HISTORICO, FECHA_SISTEMA FROM ' + tabla)
			assertEquals(tabla, cuantas, copiadas.size())
			copiadas.each {
				assertEquals('2026-12-01T00:00', it.FECHA_HISTORICO.toString())
				assertNotNull(it.FECHA_SISTEMA)
			}
		}
		assertEquals([10, 11], historico.rows('SELECT ID_PRESTAMO_GRUPO FROM SIM_PRESTAMO WHERE ID_PRESTAMO = 1 ORDER BY 1')*.ID_PRESTAMO_GRUPO*.intValue())
		assertNull(historico.firstRow('SELECT ID_PRESTAMO_GRUPO FROM SIM_PRESTAMO WHERE ID_PRESTAMO = 2').ID_PRESTAMO_GRUPO)
		assertEquals(1500.5, historico.firstRow('SELECT MONTO_MAXIMO FROM SIM_PRESTAMO WHERE ID_PRESTAMO = 1').MONTO_MAXIMO, 0)
		historico.close()
	}
}
