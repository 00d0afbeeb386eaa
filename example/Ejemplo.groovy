/*
 * Example of the library's caller: fills the Oracle stand-in from a data file of INSERTs, asks Grupo
 * whether the group loan may be opened, then copies the loans into the MariaDB history and prints
 * how many rows each history table received.
 * Arguments: dataFile cveGpoEmpresa cveEmpresa idProducto idGrupo
 */
import com.priretix.mysql.historicoMysql
import com.priretix.prestamo.Grupo
import groovy.sql.Sql
import oracle.OracleStandIn

def (datos, cveGpoEmpresa, cveEmpresa, idProducto, idGrupo) = args.toList()
def conn = OracleStandIn.connect()
def fuente = new Sql(conn)
new File(datos).text.split(';').findAll { it.trim() }.each { fuente.execute(it) }

println "altaPrestamoGrupal: ${new Grupo(conn).altaPrestamoGrupal(cveGpoEmpresa, cveEmpresa, idProducto as int, idGrupo as int)}"

def historico = Sql.newInstance('jdbc:mysql://localhost:3307/sim', 'root', 'PASSWORD_PLACEHOLDER')
def tablas = ['SIM_PRESTAMO', 'SIM_PRESTAMO_GRUPO', 'SIM_TABLA_AMORTIZACION', 'SIM_TABLA_AMORT_ACCESORIO']
def cuenta = { historico.firstRow('SELECT COUNT(*) N FROM ' + it).N }
def antes = tablas.collectEntries { [it, cuenta(it)] }
new historicoMysql().copyToMysql(conn)
tablas.each { println "${it}: ${cuenta(it) - antes[it]} filas copiadas" }
historico.close()
