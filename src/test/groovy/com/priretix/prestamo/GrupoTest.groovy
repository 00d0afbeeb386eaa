package com.priretix.prestamo

import groovy.sql.Sql
import oracle.OracleStandIn
import org.junit.Test

import static org.junit.Assert.assertEquals

class GrupoTest {

	@Test
	void claveSegunFundadorEIntegrantesActivos() {
		def conn = OracleStandIn.connect()
		new Sql(conn).with {
			execute("INSERT INTO SIM_GRUPO_FUNDADOR VALUES ('SIM', 'EMP', 2, 100), ('SIM', 'EMP', 3, 100), ('SIM', 'EMP', 4, 100), ('SIM', 'OTRA', 5, 100)")
			execute("""INSERT INTO SIM_GRUPO_INTEGRANTE VALUES ('SIM', 'EMP', 1, 100, NULL), ('SIM', 'EMP', 2, 100, NULL),
				('SIM', 'EMP', 2, 101, NULL), ('SIM', 'EMP', 3, 100, NULL), ('SIM', 'EMP', 3, 33430, NULL),
				('SIM', 'EMP', 4, 100, NULL), ('SIM', 'EMP', 4, 33430, DATE '2026-11-30'), ('SIM', 'EMP', 5, 100, NULL)""")
		}
		def grupo = new Grupo(conn)
		def clave = { int idGrupo -> grupo.altaPrestamoGrupal('SIM', 'EMP', 7, idGrupo) }

		assertEquals([clave: 1, descripcion: 'No existen fundadores'], clave(1))
		assertEquals([clave: 0, descripcion: ''], clave(2))
		assertEquals([clave: 99, descripcion: 'No se permite el integrante 33430'], clave(3))
		// Member 33430 has a date in group 4, so it does not block the loan here.
		assertEquals(0, clave(4).clave)
		// Group 5's only founder is under company OTRA, so asking for EMP gets clave 1.
		assertEquals(1, clave(5).clave)
		conn.close()
	}
}
