<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<r>
			<xsl:for-each-group select="('a', 'b', 'a', 'c', 'b', 'a')" group-by=".">
				<g key="{current-grouping-key()}" pos="{position()}" last="{last()}" count="{count(current-group())}"/>
			</xsl:for-each-group>
		</r>
	</xsl:template>
</xsl:stylesheet>
