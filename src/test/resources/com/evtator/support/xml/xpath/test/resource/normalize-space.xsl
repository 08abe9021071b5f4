<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<r>
			<all><xsl:value-of select="normalize-space(root)"/></all>
			<xsl:for-each select="root/text"><s><xsl:value-of select="normalize-space()"/></s></xsl:for-each>
		</r>
	</xsl:template>
</xsl:stylesheet>
