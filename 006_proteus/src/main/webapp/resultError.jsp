<html><head><title>Proteus 2.0</title></head><body>
<p>The prediction of job <%= request.getAttribute("proteus_id") %> is not ready or failed.</p>
</body></html>
