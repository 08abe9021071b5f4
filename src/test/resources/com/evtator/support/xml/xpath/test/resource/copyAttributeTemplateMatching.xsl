<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- identity copy where templates for single attributes drop or rename them -->
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
	<xsl:template match="@secret"/>
	<xsl:template match="item/@name">
		<xsl:attribute name="id"><xsl:value-of select="."/></xsl:attribute>
	</xsl:template>
</xsl:stylesheet>
