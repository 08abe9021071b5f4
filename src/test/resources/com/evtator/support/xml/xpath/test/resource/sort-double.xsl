<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:variable name="data"><v>3.5</v><v>1.25</v><v>-0.5</v><v>10</v></xsl:variable>
	<xsl:template match="/">
		<r>
			<xsl:for-each select="$data/v">
				<xsl:sort select="." data-type="number" order="ascending"/>
				<xsl:copy-of select="."/>
			</xsl:for-each>
		</r>
	</xsl:template>
</xsl:stylesheet>
