<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<r>
			<a><xsl:value-of select="number('x')"/></a>
			<b><xsl:value-of select="number('x') = number('x')"/></b>
			<c><xsl:value-of select="number('x') != number('x')"/></c>
			<d><xsl:value-of select="number('x') &lt; 1 or number('x') &gt;= 1"/></d>
		</r>
	</xsl:template>
</xsl:stylesheet>
