<html><head><title>Proteus 2.0</title></head><body>
<p>No such result.</p>
</body></html>
