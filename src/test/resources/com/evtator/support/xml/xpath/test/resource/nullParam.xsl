<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="in1" select="'1'"/>
	<xsl:param name="in2" select="'2'"/>
	<xsl:template match="/">
		<xsl:value-of select="concat($in1, $in2, '3')"/>
	</xsl:template>
</xsl:stylesheet>
