<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<r>
			<a><xsl:value-of select="1 div 0e0"/></a>
			<b><xsl:value-of select="-1 div 0e0"/></b>
			<c><xsl:value-of select="1 div 0e0 &gt; 1e308"/></c>
			<d><xsl:value-of select="number('INF') = 1 div 0e0"/></d>
		</r>
	</xsl:template>
</xsl:stylesheet>
