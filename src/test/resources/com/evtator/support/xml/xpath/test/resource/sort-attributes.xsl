<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- sorts by an attribute; the copied attributes keep their order -->
	<xsl:template match="/">
		<r>
			<xsl:for-each select="root/item">
				<xsl:sort select="@key"/>
				<xsl:copy-of select="."/>
			</xsl:for-each>
		</r>
	</xsl:template>
</xsl:stylesheet>
